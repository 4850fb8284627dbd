/*
 * Tests adding a shop and adding a branch to an existing shop. AddShop is filled from scratch
 * through a category dialog, three chained City pickers and a map screen. AddBranch instead shows
 * the name, category and city of a shop row cached in the local database, which branchOf4 and the
 * second test write with Util.syncSaveShopData before opening the form. After each accepted submit
 * the new sc_shops row is read back from the server and its ids compared. The last two tests cover
 * a server-side failure and refusals made on the form.
 */
package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import belvitec.mobile.AddBranch;
import belvitec.mobile.AddShop;
import belvitec.mobile.City;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.ui.BaiduMapSearch;
import belvitec.mobile.ui.PointMapView;
import nortetia.android.util.Sqlite3;

public class AddShopTest extends ContribTestCase {

	/** The branch form of shop 4 (Beijing, Dongcheng), cached as a shop list caches it. */
	static AddBranch branchOf4() throws Exception {
		// The cached row must be written before the form is built, since the form shows the cached
		// shop's data once set up.
		Sqlite3 db = new Sqlite3(Util.dbfile);
		Util.syncSaveShopData(db, "4", "2014-03-04 10:00:00", new JSONObject("{sids:0,aid:131,catid:3,name:'粤港茶餐厅',tel:'010-65123456',"
				+ "thumb:'uploads/shop/4.jpg',map_lng:'116.4030',map_lat:'39.9020',avgsort:'8',avgprice:'60',reviews:'1'}"));
		db.close();
		// Only the sids extra is given here, while the second test passes sid as well.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddBranch.class).putExtra("sids", 4);
		return Robolectric.buildActivity(AddBranch.class, i).setup().get();
	}

	/**
	 * The TestGeocoder shadow applies to this test only, which opens the map screen from a typed
	 * address.
	 */
	@Test
	@Config(shadows = TestGeocoder.class)
	public void memberAddsAShopWithCategoryAreaAndMapPosition() throws Exception {
		Util.Uid = 1;
		AddShop add = Robolectric.buildActivity(AddShop.class).setup().get();
		type(add, R.id.shop_name, "江南小馆");
		type(add, R.id.shop_fdname, "五道口店");
		add.findViewById(R.id.shop_leixing).performClick();
		tapDialogRow("粤菜");
		assertEquals("粤菜", text(add, R.id.shop_leixing));

		add.findViewById(R.id.shop_city).performClick();
		// The three pickers are chained: a city first, then a district, then a smaller area, and
		// each City screen answers with the tapped row.
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "北京"));
		add.findViewById(R.id.shop_area).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "海淀区"));
		add.findViewById(R.id.shop_area2).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "五道口"));
		assertEquals("北京", text(add, R.id.shop_city));
		assertEquals("海淀区", text(add, R.id.shop_area));
		assertEquals("五道口", text(add, R.id.shop_area2));

		type(add, R.id.shop_address, "海淀区成府路1号");
		add.findViewById(R.id.review_d_r).performClick();
		// The map screen receives the typed address. A touch 30 pixels right of and 40 pixels
		// above the view's centre must raise both latitude and longitude above the starting point.
		BaiduMapSearch map = answer(add, BaiduMapSearch.class, m -> {
			assertEquals("海淀区成府路1号", m.getIntent().getStringExtra("address"));
			PointMapView v = (PointMapView) m.findViewById(R.id.bmapsView);
			assertEquals(39.9925, v.getLat(), 1e-6);
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f + 30, v.getHeight() / 2f - 40, 0));
			assertTrue(v.getLat() > 39.9925 && v.getLng() > 116.3376);
			m.findViewById(R.id.submit).performClick();
		});
		// The position the map screen returns is kept so it can be compared with the stored
		// map_lat and map_lng.
		Intent pos = shadowOf(map).getResultIntent();
		type(add, R.id.shop_kaojin, "地铁站东");
		type(add, R.id.shop_telphone, "010-88886666");
		offMainThread(() -> add.findViewById(R.id.submit).performClick());
		waitUntil(add::isFinishing);

		assertEquals("商户已提交，感谢您的分享", toast());
		assertTrue(add.isFinishing());
		JSONObject shop = server.row("select * from sc_shops where name=?", "江南小馆");
		// Expected, in order: subname, catid 3 for the chosen category, city_id 1, aid 122, uid 1,
		// then the address, the nearby landmark and the phone number as typed.
		assertEquals("五道口店|3|1|122|1|海淀区成府路1号|地铁站东|010-88886666", String.join("|", shop.getString("subname"), shop.getString("catid"),
				shop.getString("city_id"), shop.getString("aid"), shop.getString("uid"), shop.getString("c_xxdizhi"), shop.getString("c_kaojin"), shop.getString("c_dianhua")));
		assertEquals(Double.parseDouble(pos.getStringExtra("lat")), shop.getDouble("map_lat"), 1e-6);
		assertEquals(Double.parseDouble(pos.getStringExtra("lng")), shop.getDouble("map_lng"), 1e-6);
	}

	@Test
	public void memberAddsABranchToTheCachedGroup() throws Exception {
		Util.Uid = 1;
		// the group's head as a shop list caches it
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// The head shop's cached row supplies the name, category and city that the form shows with
		// no input.
		Util.syncSaveShopData(db, "1", "2014-03-01 10:00:00", new JSONObject("{sids:1,aid:111,catid:1,name:'老城涮肉',tel:'010-61234501',"
				+ "thumb:'uploads/shop/1.jpg',map_lng:'116.4102',map_lat:'39.9105',avgsort:'8',avgprice:'95',reviews:'2'}"));
		db.close();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddBranch.class).putExtra("sid", 2).putExtra("sids", 1);
		AddBranch add = Robolectric.buildActivity(AddBranch.class, i).setup().get();
		assertEquals("老城涮肉", text(add, R.id.shop_name));
		assertEquals("火锅", text(add, R.id.shop_leixing));
		assertEquals("北京", text(add, R.id.shop_city));

		// With no branch name typed, the submit is refused before anything else is checked.
		add.findViewById(R.id.submit).performClick();
		assertEquals("分店名必须填写", toast());
		add.findViewById(R.id.shop_area).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "东城区"));
		add.findViewById(R.id.shop_area2).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "王府井"));
		type(add, R.id.shop_fdname, "王府井店");
		type(add, R.id.shop_address, "东城区王府井大街1号");
		offMainThread(() -> add.findViewById(R.id.submit).performClick());
		waitUntil(add::isFinishing);

		assertEquals("商户已提交，感谢您的分享", toast());
		assertTrue(add.isFinishing());
		JSONObject shop = server.row("select * from sc_shops where subname=?", "王府井店");
		// The branch row copies the head shop's name and catid, records sids 1 as its group, and
		// gets aid 131 from the district and area picked here.
		assertEquals("老城涮肉|1|1|1|131|1", String.join("|", shop.getString("name"), shop.getString("sids"), shop.getString("catid"),
				shop.getString("city_id"), shop.getString("aid"), shop.getString("uid")));
	}

	@Test
	public void anotherCityDropsTheDistrictPickedUnderTheFirst() throws Exception {
		Util.Uid = 1;
		AddShop add = Robolectric.buildActivity(AddShop.class).setup().get();
		type(add, R.id.shop_name, "外滩小馆");
		add.findViewById(R.id.shop_city).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "北京"));
		add.findViewById(R.id.shop_area).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "海淀区"));
		add.findViewById(R.id.shop_city).performClick();
		answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "上海"));
		// Choosing another city resets the district field to its prompt text, so the district
		// picked under the first city is dropped.
		assertEquals("点击选择所在行政区", text(add, R.id.shop_area));
		add.findViewById(R.id.submit).performClick();
		waitUntil(add::isFinishing);
		JSONObject shop = server.row("select * from sc_shops where name=?", "外滩小馆");
		// With no district left, city_id and aid are both 2.
		assertEquals("2|2", shop.getString("city_id") + "|" + shop.getString("aid"));

		// a branch in another city than its shop's
		AddBranch branch = branchOf4();
		// Here the district is picked before the city, and the later city change must drop it in
		// the same way.
		branch.findViewById(R.id.shop_area).performClick();
		answer(branch, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "海淀区"));
		branch.findViewById(R.id.shop_city).performClick();
		answer(branch, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), "上海"));
		type(branch, R.id.shop_fdname, "陆家嘴店");
		branch.findViewById(R.id.submit).performClick();
		waitUntil(branch::isFinishing);
		shop = server.row("select * from sc_shops where subname=?", "陆家嘴店");
		assertEquals("2|2", shop.getString("city_id") + "|" + shop.getString("aid"));
	}

	@Test
	public void aBranchTheServerCannotStoreIsReported() throws Exception {
		Util.Uid = 1;
		AddBranch add = branchOf4();
		type(add, R.id.shop_fdname, "东直门店");
		// Renaming the table makes the server's insert fail. The finally block renames it back
		// whatever the outcome.
		server.exec("alter table sc_shops rename to sc_shops_away");
		try {
			add.findViewById(R.id.submit).performClick();
			waitUntil(() -> "提交数据失败".equals(toast()));
		} finally {
			server.exec("alter table sc_shops_away rename to sc_shops");
		}
		// A failed submit shows the error and leaves the form open for another try.
		assertFalse(add.isFinishing());
	}

	@Test
	public void anEmptyNameIsRefusedAndTheMapNeedsAnAddress() throws Exception {
		Util.Uid = 1;
		AddShop add = Robolectric.buildActivity(AddShop.class).setup().get();
		// The map button needs an address first: it shows a message and starts no activity.
		add.findViewById(R.id.review_d_r).performClick();
		assertEquals("请输入商户地址", toast());
		assertNull(shadowOf(add).getNextStartedActivity());
		type(add, R.id.shop_fdname, "总店");
		add.findViewById(R.id.submit).performClick();
		// A branch name alone is not enough; the shop name is required.
		assertEquals("商户名称名必须填写", toast());
		// The shop count stays at 7, so neither refused submit reached the server.
		assertEquals("7", server.one("select count(*) from sc_shops"));
	}
}
