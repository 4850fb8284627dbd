/*
 * Checks the four-item recommendation gallery in TuiJian and the paged full list in More,
 * including the type picker and where the share button leads. Images are compared by the resource
 * id their drawable was created from. One test nulls shop 3's avgsort and restores it in a finally
 * block. The last test holds the server so that More's first load and a type pick overlap.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;

public class TuiJianTest extends DishTestCase {

	/**
	 * Returns the resource id the ImageView's drawable was made from, which is how star and other
	 * images are told apart here.
	 */
	static int art(View item, int id) {
		return shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * True only while the application's most recent popup is still showing; no popup, or a
	 * dismissed one, counts as not loading.
	 */
	static boolean loading() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing();
	}

	@Test
	public void theFourRecommendationsAndTheFullListWithItsPickers() throws Exception {
		TuiJian tuijian = Robolectric.buildActivity(TuiJian.class).setup().get();
		final Gallery gallery = tuijian.findViewById(R.id.gallery1);
		waitUntil(() -> gallery.getCount() == 4);
		assertEquals("手切鲜羊肉,水煮鱼,羊蝎子锅,虾饺,", shown(gallery, R.id.title));
		// Builds a fresh item view for position 1 from the adapter to read its fields.
		View second = gallery.getAdapter().getView(1, null, gallery);
		assertEquals("蜀香川菜馆", ((TextView) second.findViewById(R.id.shop_name)).getText().toString());
		assertEquals("鱼片嫩滑，花椒和辣椒香气十足，下饭神器。", ((TextView) second.findViewById(R.id.tj_liyou)).getText().toString());
		assertEquals(R.drawable.ico_dian02, art(second, R.id.dian02));
		assertEquals(R.drawable.ico_dian01, art(second, R.id.dian01));
		// avgsort 9 of 10 is four and a half stars
		assertEquals(R.drawable.start_02, art(second, R.id.review_start4));
		// 9 / 2 = 4.5, so the fifth star is the half image.
		assertEquals(R.drawable.start_01, art(second, R.id.review_start5));
		click(gallery, 1);
		// Clicking the item opens Info with the shop and album ids as string extras.
		Intent info = started(tuijian, Info.class);
		assertEquals("3|5", info.getStringExtra("sid") + "|" + info.getStringExtra("albumid"));

		tuijian.findViewById(R.id.menu_share).performClick();
		// More is built from the intent TuiJian started, so it gets the same extras.
		More more = Robolectric.buildActivity(More.class, started(tuijian, More.class)).setup().get();
		final GridView grid = more.findViewById(R.id.search_listview);
		waitUntil(() -> grid.getCount() == 5);
		idle(700);
		// After the list loads, the loading popup must be dismissed.
		assertFalse("loading popup left up", loading());
		assertEquals("手切鲜羊肉,水煮鱼,羊蝎子锅,虾饺,黑椒牛排,", shown(grid, R.id.title));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.ico).getVisibility());
		assertEquals(R.drawable.start_01, art(grid.getAdapter().getView(1, null, grid), R.id.home_item_start5));
		// the end of the list asks for page 2 (empty); a pick starts again at page 1
		scrollToEnd(grid, more);
		idle(300);
		// Picking a type restarts at page 1 with only the matching dish.
		ListTest.pick(more, R.id.home_sel_type, R.id.sel_type_lv, "西餐");
		waitUntil(() -> grid.getCount() == 1 && "黑椒牛排".equals(row(grid, 0).get("title")));
		click(grid, 0);
		assertEquals("9", started(more, Info.class).getStringExtra("albumid"));

		more.findViewById(R.id.menu_share).performClick();
		// Before Util.Uid is set here, share in More leads to Login; once a member id is set it
		// opens the recommendation form.
		started(more, Login.class);
		Util.Uid = 1;
		more.findViewById(R.id.menu_share).performClick();
		started(more, WoYaoTJ.class);
	}

	@Test
	public void aDishWithoutAScoreIsLeftOutAndTheOthersShow() throws Exception {
		String score = server.one("select avgsort from sc_shops where sid = 3");
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("update sc_shops set avgsort = null where sid = 3");
		try {
			TuiJian tuijian = Robolectric.buildActivity(TuiJian.class).setup().get();
			final Gallery gallery = tuijian.findViewById(R.id.gallery1);
			// Shop 3's dish is dropped and the other three keep their order.
			waitUntil(() -> gallery.getCount() == 3);
			assertEquals("手切鲜羊肉,羊蝎子锅,虾饺,", shown(gallery, R.id.title));

			tuijian.findViewById(R.id.menu_share).performClick();
			More more = Robolectric.buildActivity(More.class, started(tuijian, More.class)).setup().get();
			final GridView grid = more.findViewById(R.id.search_listview);
			waitUntil(() -> grid.getCount() == 4);
			idle(700);
			assertEquals("手切鲜羊肉,羊蝎子锅,虾饺,黑椒牛排,", shown(grid, R.id.title));
			assertFalse("loading popup left up", loading());
		} finally {
			server.exec("update sc_shops set avgsort = ? where sid = 3", score);
		}
	}

	@Test
	public void aTypePickedWhileTheFullListLoadsShowsOnlyItsDishes() throws Exception {
		// The hold makes More's first load still pending when the type is picked, so a late first
		// reply must not replace the filtered list or leave the popup up.
		server.hold();
		More more = Robolectric.buildActivity(More.class).setup().get();
		ListTest.pick(more, R.id.home_sel_type, R.id.sel_type_lv, "西餐");
		server.open();
		final GridView grid = more.findViewById(R.id.search_listview);
		waitUntil(() -> grid.getCount() >= 1);
		idle(700);
		assertEquals("黑椒牛排,", shown(grid, R.id.title));
		assertFalse("loading popup left up", loading());
	}
}
