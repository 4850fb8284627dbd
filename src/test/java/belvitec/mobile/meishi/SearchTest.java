/*
 * Exercises the Search activity through Robolectric against the stub server and checks what its
 * result grid shows. Each test builds the activity and starts a search by typed keyword, history
 * row, voice result or simulated shake. Results load off the main thread, so each test polls the
 * grid count with waitUntil instead of reading it at once. One test nulls a shop's avgsort in the
 * server table and puts the saved value back in a finally block, so later tests see the original
 * data. The last test holds the server so that two searches overlap.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;

public class SearchTest extends DishTestCase {

	/**
	 * Fills the top text field and clicks submit, the same path a user takes; callers poll the
	 * grid afterwards rather than expecting results when this returns.
	 */
	static void search(Search search, String key) {
		((EditText) search.findViewById(R.id.menu_top_txt)).setText(key);
		search.findViewById(R.id.menu_submit).performClick();
	}

	/**
	 * Sends three identical accelerometer readings of {21, 3, 9} to every registered listener.
	 * Both callers add an accelerometer to the shadow SensorManager before building Search, so the
	 * activity has a sensor to listen to.
	 */
	static void shake(SensorManager sensors) {
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 21, 3, 9 }).build());
	}

	@Test
	public void aKeywordFindsDishesAndItsHistorySearchesAgain() throws Exception {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		final GridView grid = search.findViewById(R.id.search_listview);
		// A fresh activity with no stored keywords hides the history button and shows the
		// empty-history text.
		assertEquals(View.GONE, search.findViewById(R.id.search_title_bt).getVisibility());
		assertEquals("没有搜索记录", ((TextView) search.findViewById(R.id.search_title_text)).getText().toString());
		// A keyword of only a space is refused with a toast, so the keyword is trimmed before the
		// empty check.
		search(search, " ");
		assertEquals("输入美食名", toast());

		search(search, "涮");
		// Four dishes match; waiting on the count lets the background load finish at its own pace.
		waitUntil(() -> grid.getCount() == 4);
		assertEquals("搜索“涮”的结果", ((TextView) search.findViewById(R.id.search_title)).getText().toString());
		assertEquals("手切鲜羊肉,羊蝎子锅,糖蒜,铜锅涮肚,", shown(grid, R.id.title));
		// The row's name field holds the shop, while title holds the dish.
		assertEquals("老城涮肉(国贸店)", row(grid, 1).get("name"));
		search(search, "鱼");
		waitUntil(() -> grid.getCount() == 1);
		// Lets the second search settle, so both keywords are stored before the next activity
		// reads the history.
		idle(300);

		// a later visit lists both keywords, newest first; each searches again in place of the results
		Search again = Robolectric.buildActivity(Search.class).setup().get();
		final GridView results = again.findViewById(R.id.search_listview);
		// The history list only appears after the search bar is clicked.
		again.findViewById(R.id.search_bar).performClick();
		ListView history = again.findViewById(R.id.search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("鱼|涮", row(history, 0).get("key") + "|" + row(history, 1).get("key"));
		// Row 1 is the older keyword, and it brings back the same four dishes as the first search.
		click(history, 1);
		waitUntil(() -> results.getCount() == 4);
		click(history, 0);
		waitUntil(() -> results.getCount() == 1 && "水煮鱼".equals(row(results, 0).get("title")));
	}

	@Test
	public void voiceResultsAndAShakeFindDishesAndTheGridPagesOn() throws Exception {
		// The shadow SensorManager has no accelerometer until one is added, and this must happen
		// before Search is built.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		final GridView grid = search.findViewById(R.id.search_listview);

		// The right-hand button of the text field starts speech recognition for a result.
		search.findViewById(R.id.menu_top_txt_r).performClick();
		IntentForResult voice = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		// With two recognized candidates the activity asks which one to use through a dialog
		// instead of searching at once.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("鱼", "雨")));
		shadowOf(search).receiveResult(voice.intent, Activity.RESULT_OK, heard);
		idle(50);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择语音搜索结果", shadowOf(chooser).getTitle().toString());
		// Item 0 picks the first candidate.
		shadowOf(chooser).clickOnItem(0);
		waitUntil(() -> grid.getCount() == 1 && "水煮鱼".equals(row(grid, 0).get("title")));

		// a shake (three strong readings) lists the dishes nearest the phone once, and the end of the grid brings the next page
		shake(sensors);
		// The shake replaces the keyword results with a full first page of ten nearby dishes.
		waitUntil(() -> grid.getCount() == 10);
		idle(500);
		// Rechecking after half a second confirms that the three readings did not append more
		// pages.
		assertEquals(10, grid.getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_title_yy).getVisibility());
		assertEquals("炸酱面", row(grid, 0).get("title"));
		// Clears earlier toasts so the end-of-list toast checked below is the one read.
		ShadowToast.reset();
		grid.setSelection(grid.getCount() - 1);
		idle(100);
		// The scroll listener is called directly with the idle state, as when scrolling stops on
		// the last row.
		offMainThread(() -> search.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		// Page 2 holds only 2 dishes: the grid grows from 10 to 12 and the no-more toast ends
		// paging.
		waitUntil(() -> grid.getCount() == 12 && "后面没有了".equals(toast()));
		assertEquals("糖蒜", row(grid, 11).get("title"));
	}

	@Test
	public void aDishWithoutAScoreIsLeftOutAndTheGridStillPagesOn() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The score is saved first so the finally block can restore it; the column has to accept
		// null before the update.
		String score = server.one("select avgsort from sc_shops where sid = 3");
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("update sc_shops set avgsort = null where sid = 3");
		try {
			Search search = Robolectric.buildActivity(Search.class).setup().get();
			final GridView grid = search.findViewById(R.id.search_listview);
			shake(sensors);
			// The first page of ten loses shop 3's dishes and keeps 8. The grid still asks for
			// page 2, whose 2 rows bring it to 10 instead of 12.
			waitUntil(() -> grid.getCount() == 8);
			assertEquals("炸酱面,豆汁焦圈,虾饺,叉烧包,手切鲜羊肉,铜锅涮肚,黑椒牛排,奶油蘑菇汤,", shown(grid, R.id.title));
			scrollToEnd(grid, search);
			waitUntil(() -> grid.getCount() == 10 && "后面没有了".equals(toast()));
		} finally {
			server.exec("update sc_shops set avgsort = ? where sid = 3", score);
		}
	}

	@Test
	public void aNewKeywordWhileTheFirstSearchLoadsShowsOnlyItsDishes() throws Exception {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		final GridView grid = search.findViewById(R.id.search_listview);
		// While held, the server does not answer, so the second search is sent before the first
		// one's reply arrives.
		server.hold();
		search(search, "涮");
		search(search, "鱼");
		server.open();
		waitUntil(() -> grid.getCount() >= 1);
		// The extra wait gives a late reply for the first keyword time to land before the grid is
		// checked.
		idle(500);
		assertEquals("水煮鱼,", shown(grid, R.id.title));
	}
}
