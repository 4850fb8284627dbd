/*
 * Drives the coupon screens FuJin and FuJin2 under Robolectric and checks what they show and which
 * screens they start. The first two tests install TestGeocoder as a shadow and clear the last GPS
 * location. The address bar popup first shows the address cached in sc_config. Once the main
 * looper has run about 1100 ms it shows the geocoded address, which is also written back to the
 * cache. The third test scrolls the list to its end and expects a second page of five rows, the
 * end toast and no footer.
 */
package belvitec.mobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

public class CouponNearbyTest extends CouponCase {


	@Test
	@Config(shadows = TestGeocoder.class)
	public void nearbyListsTheClosestCouponsAndKeepsTheAddressUpToDate() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // a network fix only
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Seeds the cached address so that the popup's first text can be told apart from the
		// geocoded one that replaces it.
		db.exec("update sc_config set c_value='王府井大街' where c_key='address'");
		db.close();

		FuJin fujin = start(FuJin.class, new Intent());
		final ListView lv = list(fujin);
		// Ten rows make up the first page.
		waitUntil(() -> rows(lv).getCount() == 10);
		assertEquals("附近优惠", text(fujin, R.id.menu_title));
		assertEquals("胡同小吃", text(lv, 0, R.id.title));
		assertEquals("豆汁焦圈套餐5元", text(lv, 0, R.id.info));
		assertEquals("785m", text(lv, 0, R.id.juli));
		assertEquals("2030-12-31 23:59:59", text(lv, 0, R.id.yxq_time));
		assertEquals("粤港茶餐厅", text(lv, 2, R.id.title));

		waitUntil(() -> popup() != null);
		PopupWindow popup = popup();
		final TextView address = (TextView) popup.getContentView().findViewById(R.id.menu_local_text);
		assertEquals("王府井大街", address.getText().toString());
		// Runs the main looper for 1100 ms. After that the bar must hold the geocoded address, and
		// the cache must hold it as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("北京市东城区东长安街", address.getText().toString());
		assertEquals("北京市东城区东长安街", cached("select c_value from sc_config where c_key='address'").get("c_value"));

		tap(lv, 0);
		// Tapping the first row must start a screen with cid 12.
		assertEquals(12, next(fujin).getIntExtra("cid", 0));
		// FuJin's share button finishes it and starts FuJin2. FuJin2's share button starts FuJin
		// again, so the two screens swap with each other.
		fujin.findViewById(R.id.menu_share).performClick();
		assertTrue(fujin.isFinishing());
		Intent pictures = next(fujin);
		assertEquals(FuJin2.class.getName(), pictures.getComponent().getClassName());
		// Robolectric records started intents but does not launch them, so the intent is built
		// into a new FuJin2 here.
		FuJin2 fujin2 = start(FuJin2.class, pictures);
		final Gallery g = (Gallery) fujin2.findViewById(R.id.splash);
		waitUntil(() -> g.getCount() == 10);
		assertEquals("胡同小吃", text(g, 0, R.id.title));
		assertEquals("785m", text(g, 0, R.id.juli));
		tap(g, 2);
		// Gallery item 2 must start a screen with cid 15.
		assertEquals(15, next(fujin2).getIntExtra("cid", 0));
		fujin2.findViewById(R.id.menu_share).performClick();
		assertEquals(FuJin.class.getName(), next(fujin2).getComponent().getClassName());
	}

	@Test
	@Config(shadows = TestGeocoder.class)
	public void aFixBeforeTheAddressBarIsShownOnceTheBarAppears() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // a network fix only
		// Only create() runs before the looper is idled, so the location result arrives while the
		// activity is not yet visible. The popup must still show that result once it appears.
		ActivityController<FuJin2> c = Robolectric.buildActivity(FuJin2.class, new Intent()).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the fix comes before the 500 ms bar
		c.start().resume().visible();
		waitUntil(() -> popup() != null);
		assertEquals("北京市东城区东长安街", ((TextView) popup().getContentView().findViewById(R.id.menu_local_text)).getText().toString());
	}

	@Test
	public void scrollingToTheEndLoadsTheSecondPage() throws Exception {
		FuJin fujin = start(FuJin.class, new Intent());
		final ListView lv = list(fujin);
		waitUntil(() -> rows(lv).getCount() == 10);
		// Position 10 is the footer, so tapping it must start nothing.
		tap(lv, 10); // the loading footer
		assertEquals(null, next(fujin));
		// Each poll scrolls to the end again and checks whether rows beyond the first ten have
		// arrived.
		waitUntil(() -> {
			scrollToEnd(lv);
			return rows(lv).getCount() > 10;
		});
		waitUntil(() -> "后面没有了".equals(ShadowToast.getTextOfLatestToast()));
		// Fifteen rows are the first ten plus a last page of five, after which the footer is
		// removed.
		assertEquals(15, rows(lv).getCount());
		assertEquals("满100减20", text(lv, 10, R.id.info));
		assertEquals("午市套餐9折", text(lv, 14, R.id.info));
		assertEquals(0, lv.getFooterViewsCount());
	}
}
