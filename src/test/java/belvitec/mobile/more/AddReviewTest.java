/*
 * Tests the screen that suggests shops to review. cacheShops copies the server's sc_shops rows
 * into the local database through Util.syncSaveShopData, the way browsing the lists would. open()
 * reaches AddReview from the More home's add_review entry with member 1 logged in. The tests check
 * the list built from that cache, the review screen started for a tapped shop or for a shop
 * returned by the picker, and the cap on how many cached shops are offered.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

public class AddReviewTest extends AppTestCase {

	/** Caches the server's shops as the list screens do while the user browses, with extra copies from sid 100 on. */
	static void cacheShops(int copies) throws Exception {
		// Columns are renamed to tel and time, the keys this helper and syncSaveShopData read from
		// each row.
		JSONArray shops = server.rows("select sid, sids, aid, catid, name, c_dianhua as tel, thumb, map_lng, map_lat, avgsort, avgprice, reviews, posttime as \"time\" from sc_shops");
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Past the server rows, the modulo wraps back to the first row and the sid becomes 100 +
		// i. For example, with 7 server rows and copies = 2, i = 7 and 8 save copies of rows 0 and
		// 1 as sids 107 and 108.
		for (int i = 0; i < shops.length() + copies; i++) {
			JSONObject row = shops.getJSONObject(i % shops.length());
			String sid = i < shops.length() ? row.getString("sid") : String.valueOf(100 + i);
			Util.syncSaveShopData(db, sid, row.getString("time"), row);
		}
		db.close();
	}

	static AddReview open() {
		// Uid must be set, or the add_review entry opens Login instead, as MoreHomeTest shows.
		Util.Uid = 1;
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		return Robolectric.buildActivity(AddReview.class, MoreHomeTest.clicked(home, R.id.add_review)).setup().get();
	}

	@Test
	public void aCachedShopOrThePickersShopOpensItsReview() throws Exception {
		cacheShops(0);
		AddReview screen = open();
		assertEquals("您可能想点评", ((TextView) screen.findViewById(R.id.menu_title)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.home_listview);
		assertEquals(7, list.getAdapter().getCount());
		// The test does not rely on list order; it searches for the row whose sid is 3.
		int pos = 0;
		while (!"3".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(pos)).get("sid")))
			pos++;
		View row = list.getAdapter().getView(pos, null, list);
		assertEquals("蜀香川菜馆", ((TextView) row.findViewById(R.id.home_item_name)).getText().toString());
		assertEquals("70", ((TextView) row.findViewById(R.id.home_item_price)).getText().toString());
		// For this shop, the fourth star uses start_02 and the fifth uses start_01, so the rating
		// shows between those two stars.
		assertEquals(R.drawable.start_02, star(row, R.id.home_item_start4));
		assertEquals(R.drawable.start_01, star(row, R.id.home_item_start5));

		list.performItemClick(row, pos, pos);
		// The tap starts belvitec.mobile.AddReview, not this package's screen, and passes the
		// shop's name and its sid as an int extra.
		Intent review = shadowOf(screen).getNextStartedActivity();
		assertEquals(belvitec.mobile.AddReview.class.getName(), review.getComponent().getClassName());
		assertEquals("蜀香川菜馆", review.getStringExtra("name"));
		assertEquals(3, review.getIntExtra("sid", 0));

		screen.findViewById(R.id.menu_share).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(belvitec.mobile.SelectShop.class.getName(), pick.intent.getComponent().getClassName());
		// The picker's result is delivered here, and the screen then starts the review with the
		// returned name and sid.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("name", "粤港茶餐厅").putExtra("sid", 4));
		review = shadowOf(screen).getNextStartedActivity();
		assertEquals(belvitec.mobile.AddReview.class.getName(), review.getComponent().getClassName());
		assertEquals("粤港茶餐厅", review.getExtras().getString("name"));
		assertEquals(4, review.getExtras().getInt("sid"));
	}

	/**
	 * Returns the resource id from which the star image's drawable was created.
	 */
	static int star(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void atMostTwentyCachedShopsAreOffered() throws Exception {
		// 7 server shops plus 18 copies put 25 shops in the cache, and only 20 of them are listed.
		cacheShops(18);
		ListView list = (ListView) open().findViewById(R.id.home_listview);
		assertEquals(20, list.getAdapter().getCount());
	}
}
