package belvitec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import android.os.Looper;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import belvitec.mobile.shop.Home;
import belvitec.mobile.system.ServerHistory;

public class SplashTest extends AppTestCase {

	@Test
	public void firstRunInstallsDatabaseAndLastUpgradePageOpensShopHome() throws Exception {
		new File(Util.getAppPath(), "belvitec.db").delete();
		new File(Util.getAppPath(), "uploads/noimg.gif").delete();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		assertTrue(new File(Util.dbfile).length() > 0);
		assertTrue(new File(Util.getAppPath(), "uploads/noimg.gif").length() > 0);
		assertEquals(ServerHistory.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		android.widget.Adapter pages = ((Gallery) splash.findViewById(R.id.splash)).getAdapter();
		assertEquals(4, pages.getCount());
		assertEquals(View.GONE, pages.getView(0, null, null).findViewById(R.id.splash_bt).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		View last = pages.getView(3, null, null).findViewById(R.id.splash_bt);
		assertEquals(View.VISIBLE, last.getVisibility());
		last.performClick();
		assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunOpensShopHomeWithTheCitysGrids() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(1, ((Gallery) splash.findViewById(R.id.splash)).getAdapter().getCount());
		idle(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());

		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		assertEquals("北京", ((TextView) home.findViewById(R.id.user_city)).getText().toString());
		assertTrue(names((GridView) home.findViewById(R.id.review_b_c)).contains("火锅"));
		assertTrue(names((GridView) home.findViewById(R.id.review_b2_c)).contains("朝阳区"));
		String hot = names((GridView) home.findViewById(R.id.review_b3_c));
		assertTrue(hot, hot.contains("三里屯") && hot.contains("全部商区...") && !hot.contains("五道口"));
	}

	static String names(GridView grid) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_txt);
			s.append(cell.getText()).append(',');
		}
		return s.toString();
	}
}
