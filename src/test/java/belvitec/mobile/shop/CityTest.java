/*
 * Checks city selection and the area grids on the home screen. cells() and areas() read the text
 * of each row that a grid or the City list would render, and tap() clicks a named grid cell and
 * returns whatever activity that click started. One test runs the City screen for a result and
 * feeds it back to the home screen; the other follows the category, district and business-area
 * cells to the shop list. java.util.List is written out in full because List in this package is
 * the shop list screen.
 */
package belvitec.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.City;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class CityTest extends ShopTestCase {

	/**
	 * Builds each cell through the adapter with no view to recycle, so every cell is read, not
	 * only those laid out on screen.
	 */
	static java.util.List<String> cells(GridView grid) {
		java.util.List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_txt)).getText().toString());
		return out;
	}

	/**
	 * Returns null when the click starts nothing, as for the cell that opens the area picker
	 * instead of a screen.
	 */
	static Intent tap(Home home, int gridId, String name) {
		GridView grid = (GridView) home.findViewById(gridId);
		int i = cells(grid).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * pid is the parent area and level its depth: as the first test shows, (1, 2) lists the
	 * districts of city 1 and (11, 3) lists the business areas of district 11.
	 */
	static java.util.List<String> areas(int pid, int level) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), City.class).putExtra("pid", pid).putExtra("level", level);
		ListView lv = (ListView) Robolectric.buildActivity(City.class, i).setup().get().findViewById(R.id.city_listview);
		java.util.List<String> out = new ArrayList<String>();
		for (int n = 0; n < lv.getCount(); n++)
			out.add(((TextView) lv.getAdapter().getView(n, null, lv).findViewById(R.id.city_name)).getText().toString());
		return out;
	}

	@Test
	public void pickingACityRelabelsTheHomeAndRefillsItsGrids() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.user_city).performClick();
		Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
		// The city picker starts at the top level, with parent 0.
		assertEquals(0, ask.getIntExtra("pid", -1));
		City city = Robolectric.buildActivity(City.class, ask).setup().get();
		ListView lv = (ListView) city.findViewById(R.id.city_listview);
		assertEquals(2, lv.getCount());
		// Picking row 1 of the two cities finishes the picker, and its result Intent is then
		// delivered to the home screen by hand, as the framework would do on return.
		shadowOf(lv).performItemClick(1);
		assertTrue(city.isFinishing());
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(city).getResultIntent());

		assertEquals("上海", ((TextView) home.findViewById(R.id.user_city)).getText().toString());
		// The choice is also kept in the shared Util.city field, which is 2 for the city picked
		// here.
		assertEquals(2, Util.city);
		assertEquals(Arrays.asList("全部", "浦东新区", "徐汇区"), cells((GridView) home.findViewById(R.id.review_b2_c)));
		assertEquals(Arrays.asList("陆家嘴", "徐家汇", "全部商区..."), cells((GridView) home.findViewById(R.id.review_b3_c)));

		// the add-shop forms' district and business-area pickers
		assertEquals(Arrays.asList("朝阳区", "海淀区", "东城区"), areas(1, 2));
		assertEquals(Arrays.asList("三里屯", "国贸"), areas(11, 3));
	}

	@Test
	public void homeGridsAndTheAreaPickerOpenTheFilteredList() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idle(600); // the bottom tab bar pops up first
		Intent cat = tap(home, R.id.review_b_c, "川菜");
		assertEquals(List.class.getName(), cat.getComponent().getClassName());
		// All extras are strings: a category cell sends area 0 for any area, plus its category id
		// and name.
		assertEquals(Arrays.asList("0", "2", "川菜"), Arrays.asList(cat.getStringExtra("aid"), cat.getStringExtra("catid"), cat.getStringExtra("catname")));
		Intent hot = tap(home, R.id.review_b3_c, "三里屯");
		// A business-area cell sends its own area id together with category 0.
		assertEquals(Arrays.asList("111", "0"), Arrays.asList(hot.getStringExtra("aid"), hot.getStringExtra("catid")));

		Intent district = tap(home, R.id.review_b2_c, "海淀区");
		assertEquals("12", district.getStringExtra("aid"));
		List list = Robolectric.buildActivity(List.class, district).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.home_listview);
		waitForEnd(lv);
		assertEquals(Arrays.asList("蓝调西餐厅", "蜀香川菜馆"), names(lv));
		assertEquals("海淀区", ((TextView) list.findViewById(R.id.home_sel_area)).getText().toString());

		// The last business-area cell opens a two-level picker popup rather than a screen.
		// Choosing a district and then an area in it starts the list with that area's id and name,
		// and closes the popup.
		assertEquals(null, tap(home, R.id.review_b3_c, "全部商区..."));
		pick(R.id.sel_area_lv, "朝阳区");
		pick(R.id.sel_area_er_lv, "国贸");
		Intent picked = shadowOf(home).getNextStartedActivity();
		assertEquals(List.class.getName(), picked.getComponent().getClassName());
		assertEquals(Arrays.asList("112", "国贸"), Arrays.asList(picked.getStringExtra("aid"), picked.getStringExtra("aidname")));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
