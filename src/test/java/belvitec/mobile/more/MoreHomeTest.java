/*
 * Tests the More tab's Home screen. Each entry is checked through the activity its click starts,
 * using clicked and started. The bottom bar and the loading dialog are found with popup, which
 * searches the window manager's views apart from the activity's own decor view. Other tests check
 * the About page by flattening its text with texts. They also check that clearing the cache
 * removes the folders under uploads but keeps a plain file there, and that noimg.gif is present
 * afterwards.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import belvitec.mobile.AddShop;
import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;

public class MoreHomeTest extends AppTestCase {

	/** The view with this id in a popup window the activity shows, or null. */
	static View popup(Activity a, int id) {
		// The shadow window manager lists every view it holds, including the activity's decor
		// view; skipping the decor means only a popup's view can match.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			View f = v.findViewById(id);
			if (f != null && v != a.getWindow().getDecorView())
				return f;
		}
		return null;
	}

	/**
	 * Returns the next started intent, or null when the click started nothing.
	 */
	static Intent clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static String started(Activity a, int id) {
		return clicked(a, id).getComponent().getClassName();
	}

	@Test
	public void moreTabOpensEachEntryAndTheBottomBarSwitchesTabs() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals("查看更多", ((TextView) home.findViewById(R.id.menu_text)).getText().toString());

		// With no member logged in (Uid 0), both entries lead to Login; after Uid = 1 they open
		// their own screens.
		assertEquals(Login.class.getName(), started(home, R.id.add_review));
		assertEquals(Login.class.getName(), started(home, R.id.add_shop));
		Util.Uid = 1;
		assertEquals(AddReview.class.getName(), started(home, R.id.add_review));
		assertEquals(AddShop.class.getName(), started(home, R.id.add_shop));
		assertEquals(YiJian.class.getName(), started(home, R.id.yijian));
		assertEquals(About.class.getName(), started(home, R.id.about));
		// The service entry only opens the dialer with the number filled in; it does not place a
		// call.
		Intent dial = clicked(home, R.id.service);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01234567890", dial.getDataString());

		// The bottom bar popup is shown after a delay, so the main looper is advanced 700 ms
		// before searching for it.
		idle(700);
		ImageView moreIcon = (ImageView) popup(home, R.id.nav_morei);
		// On this tab, the More icon shows its nav_more02 drawable.
		assertEquals(R.drawable.nav_more02, shadowOf(moreIcon.getDrawable()).getCreatedFromResId());
		popup(home, R.id.nav_zyh).performClick();
		assertEquals(belvitec.mobile.coupon.Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Switching tabs starts the coupon Home and finishes this screen.
		assertTrue(home.isFinishing());
	}

	@Test
	public void aboutShowsTheAboutPage() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		About about = Robolectric.buildActivity(About.class, clicked(home, R.id.about)).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.menu_text)).getText().toString());
		String page = texts(about.getWindow().getDecorView());
		assertTrue(page, page.contains(about.getString(R.string.about1)) && page.contains(about.getString(R.string.about2)));
	}

	/**
	 * Walks the view tree depth first and joins the text of every TextView, each followed by "|",
	 * so one contains() can check the whole page.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	@Test
	public void clearCacheDeletesTheFoldersUnderUploadsAndKeepsItsFiles() throws Exception {
		File uploads = new File(Util.getAppPath(), "uploads");
		// Two files sit in subfolders and one directly in uploads; only the subfolders are
		// expected to go.
		File pic = new File(uploads, "album/2014/1_1.jpg"), shop = new File(uploads, "shop/1.jpg"), loose = new File(uploads, "readme.txt");
		for (File f : new File[] { pic, shop, loose }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.cache).performClick();
		// A loading popup shows while the clear runs, and it must be gone by the time the done
		// toast appears.
		assertEquals("正在清除缓存文件，请稍后", ((TextView) popup(home, R.id.load_text)).getText().toString());

		waitUntil(() -> "缓存数据已清除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(popup(home, R.id.load_text));
		assertFalse(new File(uploads, "album").exists());
		assertFalse(new File(uploads, "shop").exists());
		// noimg.gif is not created by this test, yet it exists after the clear.
		assertTrue(new File(uploads, "noimg.gif").exists());
		assertTrue(loose.exists());
	}

	@Test
	public void clearingACacheNotYetMadeEndsToo() throws Exception {
		// Deleting uploads first means the clear starts with nothing to delete, and it must still
		// end with the toast and close the popup.
		nortetia.java.util.Util.deleteFile(new File(Util.getAppPath(), "uploads").getPath(), true);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.cache).performClick();
		waitUntil(() -> "缓存数据已清除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(popup(home, R.id.load_text));
	}
}
