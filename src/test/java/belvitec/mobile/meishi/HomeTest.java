/*
 * Checks the dish home screen's three grids (categories, areas, hot areas), its buttons and the
 * city switch. A grid row, clicked by name through clickNamed, must start List with that row's
 * filter ids as string extras. The hot grid's 全部商区... entry opens a two-level area picker in a
 * popup instead. The city label starts City for a result. The test builds City from that intent,
 * picks a city, and passes City's result back into Home by hand.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.City;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

public class HomeTest extends DishTestCase {

	@Test
	public void gridsOpenTheDishListAndTheButtonsTheirScreens() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		GridView cats = home.findViewById(R.id.review_b_c), areas = home.findViewById(R.id.review_b2_c), hot = home.findViewById(R.id.review_b3_c);

		clickNamed(cats, "川菜");
		Intent list = started(home, List.class);
		// Order, area and category all travel as strings. A category click leaves the area at 0
		// and sets only catid.
		assertEquals("0|0|2", list.getStringExtra("order") + "|" + list.getStringExtra("aid") + "|" + list.getStringExtra("catid"));
		clickNamed(areas, "朝阳区");
		list = started(home, List.class);
		assertEquals("11|0", list.getStringExtra("aid") + "|" + list.getStringExtra("catid"));
		clickNamed(hot, "三里屯");
		assertEquals("111", started(home, List.class).getStringExtra("aid"));

		// "全部商区..." opens the area picker; a business area picked there opens the list
		clickNamed(hot, "全部商区...");
		// The first popup list picks a district, which fills the second list with its business
		// areas.
		clickNamed((ListView) popup().findViewById(R.id.sel_area_lv), "海淀区");
		clickNamed((ListView) popup().findViewById(R.id.sel_area_er_lv), "五道口");
		idle(50);
		assertEquals("122", started(home, List.class).getStringExtra("aid"));

		home.findViewById(R.id.menu_title).performClick();
		started(home, Search.class);
		home.findViewById(R.id.ico_yyy).performClick();
		started(home, Search.class);
		home.findViewById(R.id.ico_fj).performClick();
		started(home, FuJin.class);
		home.findViewById(R.id.ico_tj).performClick();
		started(home, TuiJian.class);

		// the city label opens City; the city picked there relabels the home and refills its grids
		home.findViewById(R.id.user_city).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		// City is asked for the top level: parent id 0 at level 1.
		assertEquals(0, pick.getIntExtra("pid", -1));
		assertEquals(1, pick.getIntExtra("level", -1));
		City city = Robolectric.buildActivity(City.class, pick).setup().get();
		clickNamed((ListView) city.findViewById(R.id.city_listview), "上海");
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals("上海", ((TextView) home.findViewById(R.id.user_city)).getText().toString());
		String all = shown(areas, R.id.item_txt) + shown(hot, R.id.item_txt);
		// The message argument prints both grids' texts if the check fails.
		assertTrue(all, all.contains("浦东新区") && all.contains("陆家嘴") && !all.contains("朝阳区"));
	}

	@Test
	public void theHotAreasShowAgainForACityThatHasThem() throws Exception {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Clearing the hot flag of areas 211 and 221 is expected to leave city 2 with no hot
		// areas, so Home hides that section.
		db.exec("update sc_area set hot=0 where aid in (211,221)");
		db.close();
		// Home reads these static fields when it is created, so they must be set before it is
		// built.
		Util.city = 2;
		Util.cityname = "上海";
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.area).getVisibility());

		home.findViewById(R.id.user_city).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		City city = Robolectric.buildActivity(City.class, pick).setup().get();
		clickNamed((ListView) city.findViewById(R.id.city_listview), "北京");
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.area).getVisibility());
		assertTrue(shown((GridView) home.findViewById(R.id.review_b3_c), R.id.item_txt).contains("三里屯"));
	}
}
