/*
 * Robolectric checks of shop search across three screens: SearchShop, the front page with its
 * keyword box, history, voice and shake; Search, the result list it starts; and GJSearch, the
 * advanced form. searchFor types into the front page and returns the intent its submit starts,
 * which search then opens, so results come the way a user reaches them. Each search adds a row to
 * sc_search_log, while the history keeps each keyword once. Tests that alter sc_shops ratings do
 * so inside try and set the value back in finally.
 */
package belvitec.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.SearchShop;
import belvitec.mobile.Util;

public class ShopSearchTest extends ShopTestCase {

	static Search search(Intent i) {
		return Robolectric.buildActivity(Search.class, i).setup().get();
	}

	static Intent searchFor(String key) {
		SearchShop front = Robolectric.buildActivity(SearchShop.class).setup().get();
		((EditText) front.findViewById(R.id.menu_top_txt)).setText(key);
		front.findViewById(R.id.menu_submit).performClick();
		return shadowOf(front).getNextStartedActivity();
	}

	/**
	 * Keywords of Util.getSearchHistory(1), in the order it returns them.
	 */
	static java.util.List<String> history() {
		java.util.List<String> out = new ArrayList<String>();
		for (java.util.Map<String, String> m : Util.getSearchHistory(1))
			out.add(m.get("key"));
		return out;
	}

	@Test
	public void aKeywordListsTheShopsAndIsRememberedOnce() throws Exception {
		// A fresh front page shows the empty-history text with no arrow, and submitting an empty
		// box only toasts.
		SearchShop front = Robolectric.buildActivity(SearchShop.class).setup().get();
		assertEquals("没有搜索记录", ((TextView) front.findViewById(R.id.search_title_text)).getText().toString());
		assertEquals(View.GONE, front.findViewById(R.id.search_title_bt).getVisibility());
		front.findViewById(R.id.menu_submit).performClick();
		assertEquals("请输入商户名", ShadowToast.getTextOfLatestToast());

		// The spaces round the keyword are trimmed before it goes into the intent.
		Intent go = searchFor(" 涮肉 ");
		assertEquals(Search.class.getName(), go.getComponent().getClassName());
		assertEquals("涮肉", go.getExtras().getString("key"));
		Search s = search(go);
		final ListView lv = (ListView) s.findViewById(R.id.home_listview);
		waitForEnd(lv);
		assertEquals("搜索:涮肉", ((TextView) s.findViewById(R.id.menu_title)).getText().toString());
		assertEquals(Arrays.asList("老城涮肉(国贸店)", "老城涮肉(三里屯店)"), names(lv));
		// Opening the same search a second time leaves one history entry but adds a second
		// sc_search_log row.
		assertEquals(Arrays.asList("涮肉"), history());
		waitForEnd((ListView) search(go).findViewById(R.id.home_listview));
		assertEquals(Arrays.asList("涮肉"), history());
		assertEquals("2", server.one("select count(*) from sc_search_log where keyword='涮肉'"));

		// A new front page reads the saved history. One tap on the bar shows the list with the up
		// arrow, and a second hides it. A third shows it again so that its first item can be
		// tapped, which starts a search for that key.
		front = Robolectric.buildActivity(SearchShop.class).setup().get();
		View list = front.findViewById(R.id.search_history);
		ImageView arrow = (ImageView) front.findViewById(R.id.search_title_bt);
		front.findViewById(R.id.search_bar).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(R.drawable.search_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		front.findViewById(R.id.search_bar).performClick();
		assertEquals(View.GONE, list.getVisibility());
		front.findViewById(R.id.search_bar).performClick();
		shadowOf((ListView) list).performItemClick(0);
		assertEquals("涮肉", shadowOf(front).getNextStartedActivity().getExtras().getString("key"));
	}

	@Test
	public void aLocationSearchListsTheShopsNearThePositionItWasGiven() throws Exception {
		// An empty key with lat and lng searches by position; the shop at that point comes first,
		// at 0m.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("key", "").putExtra("lat", 39.9105).putExtra("lng", 116.4102);
		final ListView lv = (ListView) search(i).findViewById(R.id.home_listview);
		waitUntil(() -> names(lv).size() > 0);
		assertEquals("老城涮肉(三里屯店)", names(lv).get(0));
		assertEquals("0m", texts(lv, R.id.home_item_juli).get(0));
	}

	@Test
	public void aShopWhoseRatingIsNotANumberIsLeftOutOfTheResults() throws Exception {
		// The column becomes text so sid 2 can get an empty rating; both the keyword search and an
		// advanced search with its defaults leave that shop out and keep the other.
		server.exec("alter table sc_shops alter column avgsort set data type varchar(10)");
		server.exec("update sc_shops set avgsort='' where sid=2");
		try {
			ListView lv = (ListView) search(searchFor("涮肉")).findViewById(R.id.home_listview);
			waitForEnd(lv);
			assertEquals(Arrays.asList("老城涮肉(三里屯店)"), names(lv));
			GJSearch g = Robolectric.buildActivity(GJSearch.class).setup().get();
			g.findViewById(R.id.submit).performClick();
			ListView all = (ListView) g.findViewById(R.id.home_listview);
			waitForEnd(all);
			assertTrue(names(all).contains("老城涮肉(三里屯店)"));
			assertFalse(names(all).contains("老城涮肉(国贸店)"));
		} finally {
			server.exec("update sc_shops set avgsort='7' where sid=2");
		}
	}

	@Test
	public void offlineTheCacheIsSearchedByName() throws Exception {
		// The online search puts 蜀香川菜馆 in the cache; offline the same key finds it by name with 离线
		// for distance, and 涮肉 gives no rows after a fixed 300 ms.
		waitForEnd((ListView) search(searchFor("蜀香")).findViewById(R.id.home_listview));
		offline();
		final ListView lv = (ListView) search(searchFor("蜀香")).findViewById(R.id.home_listview);
		waitUntil(() -> names(lv).size() == 1);
		waitForEnd(lv);
		assertEquals("蜀香川菜馆", names(lv).get(0));
		assertEquals("离线", texts(lv, R.id.home_item_juli).get(0));
		ListView none = (ListView) search(searchFor("涮肉")).findViewById(R.id.home_listview);
		idle(300);
		assertEquals(0, names(none).size());
		waitForEnd(none);
	}

	@Test
	public void voiceSearchOffersTheRecognizersPhrases() throws Exception {
		SearchShop front = Robolectric.buildActivity(SearchShop.class).setup().get();
		// The mic button starts the recognizer for a result; idle(0) runs what the result posts,
		// so the two-phrase dialog is showing, and tapping the second phrase searches for 老城.
		front.findViewById(R.id.menu_top_txt_r).performClick();
		Intent ask = shadowOf(front).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		shadowOf(front).receiveResult(ask, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("老城涮肉", "老城"))));
		idle(0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, dialog.getItems().length);
		dialog.clickOnItem(1);
		assertEquals("老城", shadowOf(front).getNextStartedActivity().getExtras().getString("key"));

		// A result without phrases toasts 语音识别失败; offline, the mic button only toasts.
		shadowOf(front).receiveResult(ask, Activity.RESULT_OK, new Intent());
		assertEquals("语音识别失败", ShadowToast.getTextOfLatestToast());
		offline();
		front.findViewById(R.id.menu_top_txt_r).performClick();
		assertEquals("语音识别需要联网，请先打开您的手机网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shakingListsTheThreeShopsNearThePhone() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the front page is built, so the page can find it.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		SearchShop front = Robolectric.buildActivity(SearchShop.class).setup().get();
		// A reading of 0.3, 9.8 and 0.5 is not a shake: lay_y stays gone.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0.3f, 9.8f, 0.5f }).build());
		idle(0);
		assertEquals(View.GONE, front.findViewById(R.id.lay_y).getVisibility());

		// 18 on the first axis counts: the phone vibrates for 200 ms, lay_s hides, and three
		// nearby shops are listed, with the search logged under an empty keyword at latitude
		// 39.9087.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 18f, 9.8f, 0.5f }).build());
		final ListView lv = (ListView) front.findViewById(R.id.home_listview);
		waitUntil(() -> names(lv).size() == 3);
		assertEquals(View.GONE, front.findViewById(R.id.lay_s).getVisibility());
		assertEquals(200, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(Arrays.asList("胡同小吃", "粤港茶餐厅", "老城涮肉(三里屯店)"), names(lv));
		assertEquals("39.9087", server.one("select lat from sc_search_log where keyword=''"));
	}

	@Test
	public void aShakeReplyWithAnUnratedShopShowsTheRowsBeforeItAndSaysTheReplyIsBad() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		SearchShop front = Robolectric.buildActivity(SearchShop.class).setup().get();
		// sid 1 gets an empty rating after the front page is up; the reply toasts 服务器返回的数据有误 yet
		// keeps the two rows before that shop. finally restores the rating and the column type
		// before the rows are checked, so a failed check still leaves the table as usual.
		server.exec("alter table sc_shops alter column avgsort set data type varchar(10)");
		server.exec("update sc_shops set avgsort='' where sid=1");
		try {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 18f, 9.8f, 0.5f }).build());
			waitUntil(() -> "服务器返回的数据有误".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.exec("update sc_shops set avgsort='8' where sid=1");
			server.exec("alter table sc_shops alter column avgsort set data type int");
		}
		assertEquals(Arrays.asList("胡同小吃", "粤港茶餐厅"), names((ListView) front.findViewById(R.id.home_listview)));
	}

	@Test
	public void advancedSearchMatchesAreaTypeOrderAndPriceRange() throws Exception {
		// Area 全城, every category, price low to high and a range of 60 to 100 are set; submit
		// hides the form, and three shops come in rising price before the end toast.
		GJSearch g = Robolectric.buildActivity(GJSearch.class).setup().get();
		g.findViewById(R.id.review_b_c).performClick();
		pick(R.id.sel_area_lv, "全城");
		g.findViewById(R.id.review_e_c).performClick();
		pick(R.id.sel_type_lv, "全部分类");
		g.findViewById(R.id.review_h_c).performClick();
		pick(R.id.sel_order_lv, "人均由低到高");
		assertEquals("人均由低到高", ((TextView) g.findViewById(R.id.sel_order)).getText().toString());
		((EditText) g.findViewById(R.id.start1)).setText("60");
		((EditText) g.findViewById(R.id.start2)).setText("100");
		g.findViewById(R.id.submit).performClick();
		assertEquals(View.GONE, g.findViewById(R.id.search_ui).getVisibility());
		final ListView lv = (ListView) g.findViewById(R.id.home_listview);
		waitForEnd(lv);
		assertEquals(Arrays.asList("粤港茶餐厅", "蜀香川菜馆", "老城涮肉(三里屯店)"), names(lv));
		assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
	}
}
