/*
 * Robolectric checks of the shop List screen, each opened through open with order, area and
 * category extras. The first page shows ten rows above a loading footer. Coming to rest on the
 * last row fetches the rest, drops the footer and toasts "后面没有了", and the shown rows land in the
 * local database that cached reads. Pickers restart the list from its first page, offline the
 * cache answers with the same filters and order, and row buttons start the map, the shop page or
 * the dialer.
 */
package belvitec.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.ui.BaiDuMap;
import belvitec.mobile.ui.PointMapView;
import nortetia.android.util.Sqlite3;

public class ShopListTest extends ShopTestCase {

	/** Six more older Beijing snack shops in 中关村, so the city has two pages; 快餐06 has no position. */
	@BeforeClass
	public static void moreShops() throws Exception {
		// n runs 1 to 6, giving sids 201 to 206, average prices 21 to 26 and posting days one to
		// six; n = 6 gives phone 010-60000006 and both coordinates 0.
		for (int n = 1; n <= 6; n++)
			server.exec("insert into sc_shops (sid, city_id, aid, catid, name, thumb, c_dianhua, map_lat, map_lng, avgsort, avgprice, posttime)"
					+ " values (?, 1, 121, 5, ?, 'uploads/shop/6.jpg', ?, ?, ?, 6, ?, ?)", 200 + n, "快餐0" + n, "010-6000000" + n,
					n == 6 ? 0 : 39.98, n == 6 ? 0 : 116.31, 20 + n, "2013-01-0" + n + " 10:00:00");
	}

	/**
	 * setup takes the activity through create, start and resume, so its first page request is
	 * under way when this returns; aidname and catname are fixed labels whatever ids are passed.
	 */
	static List open(String aid, String catid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), List.class).putExtra("order", "0").putExtra("aid", aid)
				.putExtra("catid", catid).putExtra("aidname", "朝阳区").putExtra("catname", "小吃快餐");
		return Robolectric.buildActivity(List.class, i).setup().get();
	}

	/**
	 * Opens the app's database file afresh on each call and closes it, so each call reads what the
	 * screen has written by then; used for counts, which come back as text.
	 */
	static String cached(String sql) {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		String v = db.getRow(sql, 0);
		db.close();
		return v;
	}

	@Test
	public void listPagesTheCitysShopsAndCachesThem() throws Exception {
		List list = open("0", "0");
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitUntil(() -> names(lv).size() == 10);
		assertEquals("胡同小吃", names(lv).get(0));
		assertEquals(1, lv.getFooterViewsCount());

		scrollToEnd(list, lv);
		waitForEnd(lv);
		// 10 + 2 = 12 rows; 快餐01, with the earliest posting time of the added shops, comes last.
		assertEquals(12, names(lv).size());
		assertEquals("快餐01", names(lv).get(11));
		assertFalse(names(lv).contains("浦江咖啡"));
		assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
		assertEquals("12", cached("select count(*) from sc_shops"));

		list.findViewById(R.id.home_fujing).performClick();
		assertEquals(FuJin.class.getName(), started(list));
		// With no user id set, sharing leads to Login; once Util.Uid is 1, the same button opens
		// AddShop.
		list.findViewById(R.id.menu_share).performClick();
		assertEquals(belvitec.mobile.member.Login.class.getName(), started(list));
		Util.Uid = 1;
		list.findViewById(R.id.menu_share).performClick();
		assertEquals(belvitec.mobile.AddShop.class.getName(), started(list));
	}

	@Test
	public void pickersReloadTheListFromItsFirstPage() throws Exception {
		List list = open("0", "0");
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitUntil(() -> names(lv).size() == 10);
		scrollToEnd(list, lv);
		waitForEnd(lv);

		// Each pick reloads from the first page: 火锅 leaves two shops priced 105 and 95, and the
		// low-to-high order swaps them.
		list.findViewById(R.id.home_sel_type).performClick();
		pick(R.id.sel_type_lv, "火锅");
		waitUntil(() -> texts(lv, R.id.home_item_price).equals(Arrays.asList("105", "95")));
		assertEquals("火锅", ((TextView) list.findViewById(R.id.home_sel_type)).getText().toString());

		list.findViewById(R.id.home_sel_order).performClick();
		pick(R.id.sel_order_lv, "人均由低到高");
		waitUntil(() -> texts(lv, R.id.home_item_price).equals(Arrays.asList("95", "105")));

		list.findViewById(R.id.home_sel_area).performClick();
		pick(R.id.sel_area_lv, "海淀区");
		pick(R.id.sel_area_er_lv, "不限");
		assertEquals("海淀区", ((TextView) list.findViewById(R.id.home_sel_area)).getText().toString());
		list.findViewById(R.id.home_sel_type).performClick();
		pick(R.id.sel_type_lv, "全部分类");
		// With every category back and the low-to-high order kept, eight rows come, led by 快餐01 at
		// 21 and 快餐02 at 22.
		waitUntil(() -> names(lv).size() == 8);
		assertEquals(Arrays.asList("快餐01", "快餐02"), names(lv).subList(0, 2));
		assertEquals("蓝调西餐厅", names(lv).get(7));
	}

	@Test
	public void offlineTheCacheIsListedWithTheSameFiltersAndOrder() throws Exception {
		List list = open("0", "0");
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitUntil(() -> "10".equals(cached("select count(*) from sc_shops")));

		offline();
		// Offline, area 11 is answered from the ten cached rows: the same two prices as online,
		// and 离线 where each row's distance goes.
		list = open("11", "0");
		final ListView off = (ListView) list.findViewById(R.id.home_listview);
		waitUntil(() -> texts(off, R.id.home_item_price).equals(Arrays.asList("105", "95")));
		waitForEnd(off);
		assertEquals(Arrays.asList("离线", "离线"), texts(off, R.id.home_item_juli));

		list.findViewById(R.id.home_sel_order).performClick();
		pick(R.id.sel_order_lv, "人均由低到高");
		waitUntil(() -> texts(off, R.id.home_item_price).equals(Arrays.asList("95", "105")));
		list.findViewById(R.id.home_sel_type).performClick();
		pick(R.id.sel_type_lv, "川菜");
		// An empty result gives no row to wait for, so a fixed 300 ms pass before the check.
		idle(300);
		assertEquals(0, names(off).size());
	}

	@Test
	public void rowButtonsOpenTheShopTheMapAndTheDialer() throws Exception {
		// Category 5 is the one the added shops were given; 快餐06, the newest of them, follows 胡同小吃
		// and shows no distance.
		List list = open("0", "5");
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitForEnd(lv);
		assertEquals(Arrays.asList("胡同小吃", "快餐06"), names(lv).subList(0, 2));
		assertEquals("", texts(lv, R.id.home_item_juli).get(1));

		// Row 0 has no phone, so its dial button only toasts; its map button opens BaiDuMap at
		// latitude 39.906, and its image opens Info for sid 6.
		row(lv, 0).findViewById(R.id.home_item_bt2).performClick();
		assertEquals("该商户还未填写联系电话", ShadowToast.getTextOfLatestToast());
		row(lv, 0).findViewById(R.id.home_item_bt1).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(BaiDuMap.class.getName(), map.getComponent().getClassName());
		BaiDuMap screen = Robolectric.buildActivity(BaiDuMap.class, map).setup().get();
		assertEquals(39.906, ((PointMapView) screen.findViewById(R.id.bmapsView)).getLat(), 1e-9);
		row(lv, 0).findViewById(R.id.home_item_img).performClick();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertEquals(6, info.getExtras().getInt("sid"));

		// Row 1 is the reverse case: no position gives a toast, and its phone goes to the dialer
		// as a tel: URI.
		row(lv, 1).findViewById(R.id.home_item_bt1).performClick();
		assertEquals("该商户还未标注位置", ShadowToast.getTextOfLatestToast());
		row(lv, 1).findViewById(R.id.home_item_bt2).performClick();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-60000006", dial.getDataString());
	}

	@Test
	public void aCategoryPickedWhileTheFirstPageLoadsShowsOnlyItsShops() throws Exception {
		// The category is picked while the first page is held back; once replies flow, only the
		// two 火锅 prices must remain, even after a further 500 ms.
		server.hold();
		List list = open("0", "0");
		list.findViewById(R.id.home_sel_type).performClick();
		pick(R.id.sel_type_lv, "火锅");
		server.open();
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitForEnd(lv);
		idle(500);
		assertEquals(Arrays.asList("105", "95"), texts(lv, R.id.home_item_price));
	}
}
