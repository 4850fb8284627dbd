package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;

/** What the dish screens' tests share: reading rows, clicking them, scrolling to the end. */
public abstract class DishTestCase extends AppTestCase {

	@SuppressWarnings("unchecked")
	static Map<String, String> row(AdapterView<?> list, int i) {
		return (Map<String, String>) list.getItemAtPosition(i);
	}

	/** The texts of view id in each row as the adapter draws it, joined by commas. */
	static String shown(AdapterView<?> list, int id) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append(',');
		return s.toString();
	}

	static void click(AdapterView<?> list, int i) {
		View child = list.getChildAt(i - list.getFirstVisiblePosition());
		list.performItemClick(child, i, list.getItemIdAtPosition(i));
	}

	/** Clicks the row whose text (in the adapter's map, key "name") is name. */
	static void clickNamed(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(row(list, i).get("name"))) {
				click(list, i);
				return;
			}
		throw new AssertionError("no row " + name);
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	static void scrollToEnd(AbsListView list, AbsListView.OnScrollListener screen) throws Exception {
		list.setSelection(list.getAdapter().getCount() - 1);
		idle(100);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static Intent started(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
