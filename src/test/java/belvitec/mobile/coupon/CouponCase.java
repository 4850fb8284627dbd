package belvitec.mobile.coupon;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

/** What the coupon tests share: starting screens, reading rows and the local cache. */
abstract class CouponCase extends AppTestCase {
	static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** The list intent as coupon.Home sends it. */
	static Intent listIntent(int aid, int catid, int order, String title) {
		return new Intent().putExtra("aid", aid).putExtra("catid", catid).putExtra("order", order).putExtra("title", title);
	}

	/** The screen's own rows (the footer left out). */
	static Adapter rows(AdapterView<?> v) {
		Adapter a = v.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The text a row shows in the view id (R.id.title, info, yxq_time or juli). */
	static String text(AdapterView<?> v, int row, int id) {
		return ((TextView) rows(v).getView(row, null, v).findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps row i as the user does. */
	static void tap(AdapterView<?> v, int i) {
		v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The user scrolls to the end of the list and lets it rest there. */
	static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getCount() - 1);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		if (l != null)
			l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** A row of the app's local database, or null. */
	static Map<String, String> cached(String sql) {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		Map<String, String> row = db.getRow(sql);
		db.close();
		return row;
	}

	/** The popup window shown last (pickers, address bar). */
	static android.widget.PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview1);
	}
}
