package belvitec.mobile.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;

/** Helpers for the shop screens: list rows as shown, picker choices, scrolling to the end of a list. */
public abstract class ShopTestCase extends AppTestCase {

	/** The text of view id in each shop row the list shows (footer left out). */
	static java.util.List<String> texts(ListView lv, int id) {
		java.util.List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) row(lv, i).findViewById(id)).getText().toString());
		return out;
	}

	static java.util.List<String> names(ListView lv) {
		return texts(lv, R.id.home_item_name);
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	/** Taps the row called name in the list listId of the picker that is showing. */
	static void pick(int listId, String name) {
		AdapterView<?> lv = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
		for (int i = 0; i < lv.getCount(); i++) {
			if (name.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("name"))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no choice " + name);
	}

	/** Scrolls the list to its last row and lets it come to rest, as a finger would. */
	static void scrollToEnd(Activity a, ListView lv) {
		lv.setSelection(lv.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((AbsListView.OnScrollListener) a).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until the list has dropped its loading footer (the end of the list). */
	static void waitForEnd(final ListView lv) throws Exception {
		waitUntil(() -> lv.getFooterViewsCount() == 0);
	}

	static void offline() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue("nothing started", i != null);
		return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}
}
