/*
 * Tests the nearby list (FuJin), the around-a-shop list (ZhouBian) and the branch list (Branch)
 * against the stub server and the local SQLite cache. address() reads the address kept in the
 * local sc_config table, which the location popup shows and a location fix overwrites. around()
 * builds the Intent that both ZhouBian and Branch take, carrying a shop id, its group id and a
 * position. The tests cover distance order and formatting, address updates from a fix, rows left
 * out for a non-numeric rating, adding a branch, and the cached branch list when offline.
 */
package belvitec.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import belvitec.mobile.AddBranch;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;
import nortetia.android.util.Sqlite3;

/**
 * The Geocoder shadow declared in AppTestCase stands in for the platform one in every test here.
 */
@Config(shadows = belvitec.mobile.AppTestCase.TestGeocoder.class)
public class NearbyTest extends ShopTestCase {

	static String address() {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Reads the first column of the config row whose key is address.
		String v = db.getRow("select c_value from sc_config where c_key='address'", 0);
		db.close();
		return v;
	}

	/**
	 * sids is the group the shop belongs to; the tests pass 0, 0 as the position for Branch and
	 * the shop's own coordinates for ZhouBian.
	 */
	static Intent around(Class<?> screen, int sid, int sids, double lat, double lng) {
		Bundle b = new Bundle();
		b.putInt("sid", sid);
		b.putInt("sids", sids);
		b.putDouble("lat", lat);
		b.putDouble("lng", lng);
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b);
	}

	@Test
	public void nearbyListsTheClosestShopsAndTheFixUpdatesTheAddress() throws Exception {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Seeds a known local address, so the popup's first text can be told apart from the one
		// the fix writes.
		db.exec("update sc_config set c_value='王府井大街1号' where c_key='address'");
		db.close();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Clears the last GPS fix, so the address can change only when a new fix arrives.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// a shop with no position has no distance, so it is not among the nearby shops
		server.exec("insert into sc_shops (city_id, aid, catid, name, posttime) values (1, 131, 5, '无位置小馆', '2014-03-08 10:00:00')");

		FuJin fj = Robolectric.buildActivity(FuJin.class).setup().get();
		final ListView lv = (ListView) fj.findViewById(R.id.shop_listview);
		waitForEnd(lv);
		// Seven rows remain, and the unplaced shop inserted above is not among them; the first
		// three run nearest first.
		assertEquals(7, names(lv).size());
		assertEquals(Arrays.asList("胡同小吃", "粤港茶餐厅", "老城涮肉(三里屯店)"), names(lv).subList(0, 3));
		// Distances under a kilometre are shown in whole metres, such as 785m, and longer ones in
		// kilometres to one decimal, such as 1.1km.
		assertEquals(Arrays.asList("785m", "880m", "1.1km"), texts(lv, R.id.home_item_juli).subList(0, 3));

		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView text = (TextView) popup.getContentView().findViewById(R.id.menu_local_text);
		assertEquals("王府井大街1号", text.getText().toString());
		// Advancing the main looper by 1100 ms lets the fix arrive, after which both the popup
		// text and the stored address change to the geocoded address.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("北京市东城区东长安街", text.getText().toString());
		assertEquals("北京市东城区东长安街", address());

		fj.findViewById(R.id.menu_share).performClick();
		// Without a logged-in member the title button opens login.
		assertEquals(Login.class.getName(), started(fj));
	}

	@Test
	public void aFixBeforeTheAddressPopupIsShownInIt() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Robolectric.buildActivity(FuJin.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the fix, before the popup's half second
		assertEquals("北京市东城区东长安街", address());
		// The address is stored before any popup exists, and the popup shows that stored address
		// once it appears.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("北京市东城区东长安街", ((TextView) popup.getContentView().findViewById(R.id.menu_local_text)).getText().toString());
	}

	@Test
	public void aShopWhoseRatingIsNotANumberIsLeftOutNearbyAndAround() throws Exception {
		// Turning the rating column into text lets sid 6 hold an empty rating, which cannot be
		// read as a number.
		server.exec("alter table sc_shops alter column avgsort set data type varchar(10)");
		server.exec("update sc_shops set avgsort='' where sid=6");
		try {
			ListView lv = (ListView) Robolectric.buildActivity(FuJin.class).setup().get().findViewById(R.id.shop_listview);
			waitForEnd(lv);
			// Without that shop, the nearby list's first row moves from 胡同小吃 to 粤港茶餐厅, and around
			// shop 1 the same shop drops out from between the two branches.
			assertEquals(Arrays.asList("粤港茶餐厅", "老城涮肉(三里屯店)"), names(lv).subList(0, 2));
			ZhouBian zb = Robolectric.buildActivity(ZhouBian.class, around(ZhouBian.class, 1, 0, 39.9105, 116.4102)).setup().get();
			ListView near = (ListView) zb.findViewById(R.id.shop_listview);
			waitForEnd(near);
			assertEquals(Arrays.asList("老城涮肉(三里屯店)", "老城涮肉(国贸店)"), names(near).subList(0, 2));
		} finally {
			// Restores the rating so that later tests see the usual data.
			server.exec("update sc_shops set avgsort='6' where sid=6");
		}
	}

	@Test
	public void aBranchIsAddedFromTheShopPageOfANearbyRow() throws Exception {
		Util.Uid = 1;
		FuJin fj = Robolectric.buildActivity(FuJin.class).setup().get();
		ListView lv = (ListView) fj.findViewById(R.id.shop_listview);
		waitForEnd(lv);
		assertEquals("胡同小吃", names(lv).get(0));
		// The row's image starts the shop page; its Intent is kept so the page can be reopened
		// after the branch is added.
		row(lv, 0).findViewById(R.id.home_item_img).performClick();
		Intent page = shadowOf(fj).getNextStartedActivity();
		Info info = Robolectric.buildActivity(Info.class, page).setup().get();
		// Waits for the details to load, since the nearby list caches no shop for the page to show
		// at once.
		waitUntil(() -> !((TextView) info.findViewById(R.id.shop_address)).getText().toString().equals(""));
		info.findViewById(R.id.shop_fend).performClick();
		Branch branch = Robolectric.buildActivity(Branch.class, shadowOf(info).getNextStartedActivity()).setup().get();
		branch.findViewById(R.id.submit).performClick();
		AddBranch add = Robolectric.buildActivity(AddBranch.class, shadowOf(branch).getNextStartedActivity()).setup().get();
		// The add-branch form comes filled with the shop's name, category and city, so only the
		// branch name is typed.
		assertEquals(Arrays.asList("胡同小吃", "小吃快餐", "北京"), Arrays.asList(((TextView) add.findViewById(R.id.shop_name)).getText().toString(),
				((TextView) add.findViewById(R.id.shop_leixing)).getText().toString(), ((TextView) add.findViewById(R.id.shop_city)).getText().toString()));
		((TextView) add.findViewById(R.id.shop_fdname)).setText("东四店");
		add.findViewById(R.id.submit).performClick();
		waitUntil(add::isFinishing);
		assertEquals("商户已提交，感谢您的分享", ShadowToast.getTextOfLatestToast());

		Info again = Robolectric.buildActivity(Info.class, page).setup().get();
		again.findViewById(R.id.shop_fend).performClick();
		ListView branches = (ListView) Robolectric.buildActivity(Branch.class, shadowOf(again).getNextStartedActivity()).setup().get()
				.findViewById(R.id.home_listview);
		waitForEnd(branches);
		// The reopened branch list still shows only the one shop, so a submitted branch does not
		// appear in it at once.
		assertEquals(Arrays.asList("胡同小吃"), names(branches));
	}

	@Test
	public void aroundAShopAndItsOtherBranches() throws Exception {
		ZhouBian zb = Robolectric.buildActivity(ZhouBian.class, around(ZhouBian.class, 1, 0, 39.9105, 116.4102)).setup().get();
		final ListView near = (ListView) zb.findViewById(R.id.shop_listview);
		waitForEnd(near);
		assertEquals("周边商户", ((TextView) zb.findViewById(R.id.menu_title)).getText().toString());
		assertEquals(Arrays.asList("老城涮肉(三里屯店)", "胡同小吃", "老城涮肉(国贸店)"), names(near).subList(0, 3));
		// The shop asked about comes first, at 0m, because the list is centred on its own
		// coordinates.
		assertEquals("0m", texts(near, R.id.home_item_juli).get(0));

		Branch branch = Robolectric.buildActivity(Branch.class, around(Branch.class, 1, 1, 0, 0)).setup().get();
		final ListView lv = (ListView) branch.findViewById(R.id.home_listview);
		waitForEnd(lv);
		// Branch for shop 1 in group 1 lists only the other branch, one row priced 105.
		assertEquals(Arrays.asList("105"), texts(lv, R.id.home_item_price));
		branch.findViewById(R.id.submit).performClick();
		// Adding a branch needs a member: logged out, the button opens login; logged in, it opens
		// the add form with the shop and group ids.
		assertEquals(Login.class.getName(), started(branch));
		Util.Uid = 1;
		branch.findViewById(R.id.submit).performClick();
		Intent add = shadowOf(branch).getNextStartedActivity();
		assertEquals(AddBranch.class.getName(), add.getComponent().getClassName());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(add.getExtras().getInt("sid"), add.getExtras().getInt("sids")));

		// the group's shops are cached from both sides; offline, a branch lists only the others
		Branch other = Robolectric.buildActivity(Branch.class, around(Branch.class, 2, 1, 0, 0)).setup().get();
		final ListView lv2 = (ListView) other.findViewById(R.id.home_listview);
		waitForEnd(lv2);
		assertEquals(Arrays.asList("95"), texts(lv2, R.id.home_item_price));
		// Once offline, the list comes from the cache and still holds shop 1's other branch, with
		// the offline label in place of a distance.
		offline();
		branch = Robolectric.buildActivity(Branch.class, around(Branch.class, 1, 1, 0, 0)).setup().get();
		ListView cached = (ListView) branch.findViewById(R.id.home_listview);
		assertEquals(Arrays.asList("105"), texts(cached, R.id.home_item_price));
		assertEquals(Arrays.asList("离线"), texts(cached, R.id.home_item_juli));
	}
}
