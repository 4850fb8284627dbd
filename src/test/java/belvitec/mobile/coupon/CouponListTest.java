/*
 * Checks the coupon area's navigation and lists: Home's grids and shortcuts send list intents
 * built from aid, catid, order and title; List loads coupons page by page, caches them in the
 * local database and reloads from page one when a picker changes; List2 shows the same coupons as
 * a picture gallery under the same filters; offline, List lists the cache with the chosen filters.
 * The counts trace the paging: ten rows a page, fifteen coupons across all categories. Lists fill
 * in after start, so each check waits for a count and sometimes idles again to confirm no late
 * rows arrive.
 */
package belvitec.mobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import belvitec.mobile.City;
import belvitec.mobile.R;

public class CouponListTest extends CouponCase {

	@Test
	public void homeOpensTheListOfEachGridCellShortcutNearbySearchAndCity() throws Exception {
		Home home = start(Home.class, new Intent());
		GridView cats = (GridView) home.findViewById(R.id.review_b_c), areas = (GridView) home.findViewById(R.id.review_b2_c);
		assertEquals("全部", text(cats, 0, R.id.item_txt));
		assertEquals("火锅", text(cats, 1, R.id.item_txt));
		// The area grid has four cells for the default city; after switching city below it has
		// three.
		assertEquals(4, areas.getCount());
		assertEquals("朝阳区", text(areas, 1, R.id.item_txt));

		// Cell positions become ids: category cell 1 gives catid 1 and area cell 1 gives aid 11,
		// each with order 0 and the all-city title.
		tap(cats, 1);
		assertList(next(home), 0, 1, 0, "全城优惠");
		tap(areas, 1);
		assertList(next(home), 11, 0, 0, "全城优惠");
		home.findViewById(R.id.ico_yyy).performClick();
		// ico_yyy is the one shortcut that sets order 2, and it comes with its own title.
		assertList(next(home), 0, 0, 2, "最热优惠");
		home.findViewById(R.id.ico_tj).performClick();
		assertList(next(home), 0, 0, 0, "全城优惠");
		home.findViewById(R.id.ico_fj).performClick();
		assertEquals(FuJin.class.getName(), next(home).getComponent().getClassName());
		home.findViewById(R.id.menu_title).performClick();
		assertEquals(Search.class.getName(), next(home).getComponent().getClassName());

		home.findViewById(R.id.user_city).performClick();
		// City is started for a result with pid 0 and level 1; receiveResult returns city 2, and
		// the area grid reloads to that city's cells.
		ShadowActivity.IntentForResult city = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(City.class.getName(), city.intent.getComponent().getClassName());
		assertEquals(0, city.intent.getIntExtra("pid", -1));
		assertEquals(1, city.intent.getIntExtra("level", -1));
		shadowOf(home).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("cid", 2).putExtra("name", "上海"));
		assertEquals("上海", text(home, R.id.user_city));
		assertEquals(3, areas.getCount());
		assertEquals("浦东新区", text(areas, 1, R.id.item_txt));
	}

	static void assertList(Intent i, int aid, int catid, int order, String title) {
		assertEquals(List.class.getName(), i.getComponent().getClassName());
		// Defaults of -1 make a missing extra fail against every expected id, including 0.
		assertEquals(aid, i.getIntExtra("aid", -1));
		assertEquals(catid, i.getIntExtra("catid", -1));
		assertEquals(order, i.getIntExtra("order", -1));
		assertEquals(title, i.getStringExtra("title"));
	}

	@Test
	public void listShowsTheCategorysCouponsCachesThemAndKeepsTheFiltersInPictureView() throws Exception {
		final List list = start(List.class, listIntent(0, 1, 0, "全城优惠"));
		final ListView lv = list(list);
		waitUntil(() -> "后面没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("全城优惠", text(list, R.id.menu_title));
		assertEquals("火锅", text(list, R.id.home_sel_type));
		// Category 1 has five coupons, so a single page holds them all and the end toast has
		// already shown.
		assertEquals(5, rows(lv).getCount());
		assertEquals("老城涮肉", text(lv, 0, R.id.title));
		assertEquals("生日一位免单", text(lv, 0, R.id.info));
		// The list row drops the year from the end time, while List2 and Info show the full date.
		assertEquals("12-31 23:59:59", text(lv, 0, R.id.yxq_time));
		assertEquals("1.1km", text(lv, 0, R.id.juli));
		assertEquals("凭券涮肉8.8折", text(lv, 4, R.id.info));

		// Joining the cached coupon with its shop shows the list stored both, including the shop
		// phone that Info later shows.
		Map<String, String> c = cached("select a.subject,a.info,a.picture,a.endtime,b.name,b.aid,b.catid,b.c_dianhua from sc_coupon as a,sc_shops as b where a.cid=16 and a.sid=b.sid");
		assertEquals("凭本券生日当天一位免单。", c.get("info"));
		assertEquals("uploads/coupon/16.jpg", c.get("picture"));
		assertEquals("111", c.get("aid"));
		assertEquals("1", c.get("catid"));
		assertEquals("010-61234501", c.get("c_dianhua"));

		tap(lv, 0);
		Intent info = next(list);
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertEquals(16, info.getIntExtra("cid", 0));

		list.findViewById(R.id.menu_share).performClick();
		// menu_share switches views: List finishes and starts List2 with the same filters, and
		// List2's menu_share goes back carrying catid 1.
		assertTrue(list.isFinishing());
		Intent pictures = next(list);
		assertEquals(List2.class.getName(), pictures.getComponent().getClassName());
		final List2 list2 = start(List2.class, pictures);
		final Gallery g = (Gallery) list2.findViewById(R.id.splash);
		waitUntil(() -> g.getCount() == 5);
		assertEquals("火锅", text(list2, R.id.home_sel_type));
		assertEquals("生日一位免单", text(g, 0, R.id.info));
		assertEquals("2030-12-31 23:59:59", text(g, 0, R.id.yxq_time));
		list2.findViewById(R.id.menu_share).performClick();
		assertEquals(1, next(list2).getIntExtra("catid", 0));
	}

	@Test
	public void pickersReloadFromPageOneWithTheChosenOrderAreaAndCategory() throws Exception {
		List list = start(List.class, listIntent(0, 0, 0, "全城优惠"));
		final ListView lv = list(list);
		// With no filter, page one holds ten rows and the loading footer sits at position 10.
		waitUntil(() -> rows(lv).getCount() == 10);
		assertEquals("生日一位免单", text(lv, 0, R.id.info));
		// Tapping the footer must start no screen.
		tap(lv, 10); // the loading footer
		assertEquals(null, next(list));
		waitUntil(() -> {
			// Scrolling is repeated inside the wait because the next page may be requested only
			// after the list has come to rest at its end.
			scrollToEnd(lv);
			return rows(lv).getCount() > 10;
		});
		// The second page adds the five remaining coupons, 10 + 5 = 15, and the footer is removed
		// once no more pages exist.
		waitUntil(() -> rows(lv).getCount() == 15 && lv.getFooterViewsCount() == 0);
		assertEquals("凭券涮肉8.8折", text(lv, 14, R.id.info));

		pick(list, R.id.home_sel_order, R.id.sel_order_lv, 2);
		waitUntil(() -> rows(lv).getCount() == 10);
		assertEquals("按人气排序", text(list, R.id.home_sel_order));
		assertEquals("生日一位免单", text(lv, 0, R.id.info));
		assertEquals("水煮鱼半价", text(lv, 1, R.id.info));
		// the first list reached its end; the reloaded one still shows its second page
		waitUntil(() -> {
			scrollToEnd(lv);
			return rows(lv).getCount() > 10;
		});
		waitUntil(() -> rows(lv).getCount() == 15 && lv.getFooterViewsCount() == 0);

		list.findViewById(R.id.home_sel_area).performClick();
		ListView areas = (ListView) popup().getContentView().findViewById(R.id.sel_area_lv);
		// The area popup has two levels: row 1 of the first list fills the sub-area list, whose
		// row 2 must be the whole-area entry.
		tap(areas, 1); // 海淀区
		final ListView sub = (ListView) popup().getContentView().findViewById(R.id.sel_area_er_lv);
		assertEquals("不限", ((Map<?, ?>) sub.getItemAtPosition(2)).get("name"));
		tap(sub, 2);
		waitUntil(() -> rows(lv).getCount() == 5);
		// Idling again and checking the count a second time catches a late page that would add
		// rows beyond five.
		idle(200);
		assertEquals(5, rows(lv).getCount());
		assertEquals("海淀区", text(list, R.id.home_sel_area));
		assertEquals("水煮鱼半价", text(lv, 0, R.id.info));
		assertEquals("满100减20", text(lv, 4, R.id.info));

		pick(list, R.id.home_sel_type, R.id.sel_type_lv, 2);
		// The wait requires both three rows and the picker's new label, so the old list can't
		// satisfy it while the reload is under way.
		waitUntil(() -> rows(lv).getCount() == 3 && "川菜".equals(text(list, R.id.home_sel_type)));
		assertEquals("宫保鸡丁第二份半价", text(lv, 1, R.id.info));
	}

	@Test
	public void aCategoryPickedWhileTheFirstPageLoadsShowsOnlyItsCoupons() throws Exception {
		// The server is held so both picks happen before the first page arrives; after open, List
		// and List2 must show only the three coupons of the picked category.
		server.hold();
		List list = start(List.class, listIntent(0, 0, 0, "全城优惠"));
		pick(list, R.id.home_sel_type, R.id.sel_type_lv, 2); // 川菜
		List2 pictures = start(List2.class, listIntent(0, 0, 0, "全城优惠"));
		pick(pictures, R.id.home_sel_type, R.id.sel_type_lv, 2);
		server.open();
		final ListView lv = list(list);
		final Gallery g = (Gallery) pictures.findViewById(R.id.splash);
		waitUntil(() -> rows(lv).getCount() >= 3 && g.getCount() >= 3 && lv.getFooterViewsCount() == 0);
		// The pause lets any unfiltered response still in flight arrive, so the exact counts below
		// would catch rows mixed into either list.
		idle(500);
		assertEquals(3, rows(lv).getCount());
		assertEquals(3, g.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals("蜀香川菜馆", text(lv, i, R.id.title));
			assertEquals("蜀香川菜馆", text(g, i, R.id.title));
		}
	}

	/**
	 * Opens the picker's popup, taps row, then runs the main looper's queued tasks so the pick
	 * takes effect before the caller checks.
	 */
	static void pick(Activity a, int button, int listId, int row) {
		a.findViewById(button).performClick();
		tap((ListView) popup().getContentView().findViewById(listId), row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutNetworkTheCacheIsListedWithTheSameFilters() throws Exception {
		final ListView online = list(start(List.class, listIntent(0, 0, 0, "全城优惠")));
		// First fills the cache online, waiting until the local coupon table holds all ten rows of
		// page one.
		waitUntil(() -> rows(online).getCount() == 10 && cached("select count(*) as n from sc_coupon").get("n").equals("10"));
		idle(300);

		// With no active network, List has to list from the cache.
		offline();
		// aid 13 must select the area shown as "东城区", whose cached coupons number four.
		List list = start(List.class, listIntent(13, 0, 0, "全城优惠"));
		final ListView lv = list(list);
		waitUntil(() -> rows(lv).getCount() == 4 && lv.getFooterViewsCount() == 0);
		assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
		idle(200);
		assertEquals(4, rows(lv).getCount());
		assertEquals("东城区", text(list, R.id.home_sel_area));
		assertEquals("粤港茶餐厅", text(lv, 0, R.id.title));
		assertEquals("虾饺加送一笼", text(lv, 0, R.id.info));
		// Without a network the distance column shows "离线" in place of a distance.
		assertEquals("离线", text(lv, 0, R.id.juli));
		assertEquals("胡同小吃", text(lv, 1, R.id.title));

		pick(list, R.id.home_sel_type, R.id.sel_type_lv, 5);
		// Category row 5 narrows the cached four to two, and the footer is gone once the cache has
		// no more rows.
		waitUntil(() -> rows(lv).getCount() == 2 && "小吃快餐".equals(text(list, R.id.home_sel_type)) && lv.getFooterViewsCount() == 0);
		assertEquals("豆汁焦圈套餐5元", text(lv, 0, R.id.info));
		assertEquals("炸酱面买二送一", text(lv, 1, R.id.info));
	}
}
