/*
 * Tests the dish List screen in four areas. It checks the first page for an area or a category,
 * and the order, type and area pickers shown in popups. It also checks paging at the end of the
 * grid and listing cached dishes when there is no network. open builds List with order 0 and the
 * given area and category ids as string extras. Two tests stop or hold the stub server: a pick
 * after a failed or pending load must start again at page one and show only the new filter's
 * dishes. Tests that null shop 3's score restore it in finally.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import stubserver.StubServer;

public class ListTest extends DishTestCase {

	static List open(String aid, String catid) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), List.class);
		i.putExtra("order", "0");
		i.putExtra("aid", aid);
		i.putExtra("catid", catid);
		return Robolectric.buildActivity(List.class, i).setup().get();
	}

	static void pick(android.app.Activity list, int picker, int listId, String name) throws Exception {
		// The reset keeps a toast from the previous load from satisfying the next wait for the end
		// toast.
		ShadowToast.reset();
		list.findViewById(picker).performClick();
		clickNamed((ListView) popup().findViewById(listId), name);
		idle(50);
	}

	@Test
	public void theAreasDishesShowAndEachPickerReloadsThem() throws Exception {
		List list = open("11", "0");
		final GridView grid = list.findViewById(R.id.search_listview);
		waitUntil(() -> grid.getCount() == 4);
		assertEquals("朝阳区", ((TextView) list.findViewById(R.id.home_sel_area)).getText().toString());
		assertEquals("手切鲜羊肉,羊蝎子锅,糖蒜,铜锅涮肚,", shown(grid, R.id.title));
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("老城涮肉(三里屯店)", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("1.1km", ((TextView) first.findViewById(R.id.juli)).getText().toString());
		// The fourth and fifth star images are checked by resource id to pin the score drawn for
		// the first shop.
		assertEquals(R.drawable.start_02, shadowOf(((ImageView) first.findViewById(R.id.home_item_start4)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.start_00, shadowOf(((ImageView) first.findViewById(R.id.home_item_start5)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, first.findViewById(R.id.ico).getVisibility());
		// Dish 2 has no ico mark, unlike dish 0.
		assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.ico).getVisibility());

		pick(list, R.id.home_sel_order, R.id.sel_order_lv, "喜欢最多");
		// Waiting for 羊蝎子锅 in row 1 tells the reordered list apart from the old one, which also
		// has four rows.
		waitUntil(() -> grid.getCount() == 4 && "羊蝎子锅".equals(row(grid, 1).get("title")));
		assertEquals("手切鲜羊肉,羊蝎子锅,铜锅涮肚,糖蒜,", shown(grid, R.id.title));

		pick(list, R.id.home_sel_type, R.id.sel_type_lv, "川菜");
		// 川菜 in area 11 has no dishes, so only the end toast marks the load as done.
		waitUntil(() -> "后面没有了".equals(toast()));
		assertEquals(0, grid.getCount());

		// Picking 全城 clears the area but keeps 川菜, which leaves two dishes.
		pick(list, R.id.home_sel_area, R.id.sel_area_lv, "全城");
		waitUntil(() -> grid.getCount() == 2);
		assertEquals("水煮鱼,宫保鸡丁,", shown(grid, R.id.title));
		assertEquals("全城", ((TextView) list.findViewById(R.id.home_sel_area)).getText().toString());

		click(grid, 0);
		Intent info = started(list, Info.class);
		assertEquals("3|5", info.getStringExtra("sid") + "|" + info.getStringExtra("albumid"));
	}

	@Test
	public void pageTwoLoadsAtTheEndAndAPickStartsAgainAtPageOne() throws Exception {
		final List list = open("0", "0");
		final GridView grid = list.findViewById(R.id.search_listview);
		waitUntil(() -> grid.getCount() == 10);
		scrollToEnd(grid, list);
		// Ten plus two rows: the second page is the last one.
		waitUntil(() -> grid.getCount() == 12 && "后面没有了".equals(toast()));

		pick(list, R.id.home_sel_order, R.id.sel_order_lv, "评论最多");
		// Ten rows again after the order pick shows that paging restarted at page one.
		waitUntil(() -> grid.getCount() == 10);
		assertEquals("手切鲜羊肉", row(grid, 0).get("title"));
	}

	@Test
	public void withoutNetworkTheCachedDishesAreListedWithTheSameFilters() throws Exception {
		// the nearby dishes go to the cache first, their shops without area and category
		final GridView near = Robolectric.buildActivity(FuJin.class).setup().get().findViewById(R.id.gridview1);
		waitUntil(() -> near.getCount() == 10);
		// The idle gives the loaded dishes time to be written to the cache before the next screen
		// opens.
		idle(500);
		// then page 1 of the city's dishes
		final GridView online = open("0", "0").findViewById(R.id.search_listview);
		waitUntil(() -> online.getCount() == 10);
		idle(500);

		// With no active network, the next List instances must answer from the cache.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final GridView district = open("11", "0").findViewById(R.id.search_listview);
		// Three cached dishes fall in area 11, one fewer than the four listed online.
		waitUntil(() -> district.getCount() == 3);
		assertEquals("手切鲜羊肉,羊蝎子锅,铜锅涮肚,", shown(district, R.id.title));
		assertEquals("离线", row(district, 0).get("juli"));
		assertEquals("老城涮肉(三里屯店)", row(district, 0).get("name"));
		final GridView sichuan = open("0", "2").findViewById(R.id.search_listview);
		waitUntil(() -> sichuan.getCount() == 2);
		assertEquals("水煮鱼,宫保鸡丁,", shown(sichuan, R.id.title));
	}

	@Test
	public void afterALoadWithoutReplyAPickPagesAgainWithoutTheDishesThatHaveNoScore() throws Exception {
		// With the server stopped, the first load gets no reply and ends with the end toast.
		// Restarting it in finally keeps a server for the rest of the test.
		server.stop();
		List list;
		try {
			list = open("0", "0");
			waitUntil(() -> "后面没有了".equals(toast()));
		} finally {
			server = StubServer.start();
		}
		String score = server.one("select avgsort from sc_shops where sid = 3");
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("update sc_shops set avgsort = null where sid = 3");
		try {
			final GridView grid = list.findViewById(R.id.search_listview);
			pick(list, R.id.home_sel_order, R.id.sel_order_lv, "评论最多");
			// Eight rows instead of ten: the dishes of shop 3, whose score is now null, are left
			// out.
			waitUntil(() -> grid.getCount() == 8);
			scrollToEnd(grid, list);
			waitUntil(() -> grid.getCount() == 10 && "后面没有了".equals(toast()));
			assertEquals("豆汁焦圈", row(grid, 9).get("title"));
		} finally {
			server.exec("update sc_shops set avgsort = ? where sid = 3", score);
		}
	}

	@Test
	public void aTypePickedWhileTheFirstPageLoadsShowsOnlyItsDishes() throws Exception {
		// The first page stays pending while the type is picked. After open, only 川菜's two dishes
		// may remain, and the 500 ms idle gives a late reply for the old filter time to show.
		server.hold();
		List list = open("0", "0");
		pick(list, R.id.home_sel_type, R.id.sel_type_lv, "川菜");
		server.open();
		final GridView grid = list.findViewById(R.id.search_listview);
		waitUntil(() -> grid.getCount() >= 2);
		idle(500);
		assertEquals("水煮鱼,宫保鸡丁,", shown(grid, R.id.title));
	}
}
