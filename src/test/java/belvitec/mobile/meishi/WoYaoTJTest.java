/*
 * Covers the recommendation form WoYaoTJ and its shop picker SelectShop. Picker results are handed
 * back to the form by hand with receiveResult, reusing the intent the form started. The first test
 * goes from shop and dish choice through submit to the stored server row and the More list. The
 * second walks the field checks in order, then stops the server and restarts it in a finally
 * block. The last two cover the picker's local cache, history, voice input and an unrated shop.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.SelectAlbum;
import belvitec.mobile.SelectShop;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;
import stubserver.StubServer;

public class WoYaoTJTest extends DishTestCase {

	/**
	 * Only sets the text; nothing is submitted.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Joins the name of every row except the last, which is the adapter's footer; a list with only
	 * the footer gives an empty string.
	 */
	static String names(ListView shops) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < shops.getCount() - 1; i++)
			s.append(row(shops, i).get("name")).append(',');
		return s.toString();
	}

	/**
	 * Builds the result the dish picker would return: an int albumid and a name.
	 */
	static Intent dish(int albumid, String name) {
		return new Intent().putExtra("albumid", albumid).putExtra("name", name);
	}

	@Test
	public void aMemberRecommendsADishThatThenShowsAmongTheRecommendations() throws Exception {
		Util.Uid = 1;
		WoYaoTJ form = Robolectric.buildActivity(WoYaoTJ.class).setup().get();
		form.findViewById(R.id.shop_name).performClick();
		IntentForResult pickShop = shadowOf(form).getNextStartedActivityForResult();
		// The shop picker is started for result with request code 1230; the reply below reuses
		// pickShop.intent so the form matches it to this request.
		assertEquals(1230, pickShop.requestCode);
		SelectShop select = Robolectric.buildActivity(SelectShop.class, pickShop.intent).setup().get();
		type(select, R.id.menu_top_txt, "蓝调");
		select.findViewById(R.id.menu_submit).performClick();
		ListView shops = select.findViewById(R.id.home_listview);
		assertEquals("蓝调西餐厅,", names(shops));
		click(shops, 0);
		assertTrue(select.isFinishing());
		// Robolectric does not pass results between separately built activities, so the picker's
		// result intent is delivered to the form here.
		shadowOf(form).receiveResult(pickShop.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("蓝调西餐厅", ((TextView) form.findViewById(R.id.shop_name)).getText().toString());

		form.findViewById(R.id.album_name).performClick();
		IntentForResult pickDish = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(SelectAlbum.class.getName(), pickDish.intent.getComponent().getClassName());
		// The dish picker gets the sid from the shop step, 5 for this shop.
		assertEquals(5, pickDish.intent.getIntExtra("sid", 0));
		shadowOf(form).receiveResult(pickDish.intent, Activity.RESULT_OK, dish(10, "奶油蘑菇汤"));
		type(form, R.id.liyou, "汤底浓郁，奶香十足，配面包刚刚好。");
		type(form, R.id.tedian, "现做奶油汤");
		// Submit runs off the main thread; the form finishing marks a successful send.
		offMainThread(() -> form.findViewById(R.id.submit).performClick());
		waitUntil(() -> form.isFinishing());
		assertEquals("推荐成功，谢谢您的分享", toast());
		// The server row keeps the recommend flag, the reason in tj_des and the feature in des.
		JSONObject stored = server.row("select recommend, tj_des, des from sc_shop_dishes where albumid = 10");
		assertEquals("1|汤底浓郁，奶香十足，配面包刚刚好。|现做奶油汤", stored.getInt("recommend") + "|" + stored.getString("tj_des") + "|" + stored.getString("des"));

		final GridView more = Robolectric.buildActivity(More.class).setup().get().findViewById(R.id.search_listview);
		// The recommended dish joins the list as a sixth row, placed last.
		waitUntil(() -> more.getCount() == 6);
		assertEquals("奶油蘑菇汤", row(more, 5).get("title"));
		assertEquals("1", row(more, 5).get("tj_des"));
	}

	@Test
	public void aMissingShopDishReasonOrFeatureIsRefused() throws Exception {
		Util.Uid = 1;
		WoYaoTJ form = Robolectric.buildActivity(WoYaoTJ.class).setup().get();
		View submit = form.findViewById(R.id.submit);
		// Fields are checked in the order shop, dish, reason, feature; each missing one stops the
		// submit with its own toast.
		submit.performClick();
		assertEquals("请选择您要推荐的菜品所属商户", toast());
		form.findViewById(R.id.shop_name).performClick();
		IntentForResult pickShop = shadowOf(form).getNextStartedActivityForResult();
		// A stub result with sid 3 stands in for the shop picker.
		shadowOf(form).receiveResult(pickShop.intent, Activity.RESULT_OK, new Intent().putExtra("sid", 3).putExtra("name", "蜀香川菜馆"));
		submit.performClick();
		assertEquals("请选择您要推荐的菜品", toast());
		form.findViewById(R.id.album_name).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, dish(6, "宫保鸡丁"));
		// A reason of only spaces counts as missing.
		type(form, R.id.liyou, "  ");
		submit.performClick();
		assertEquals("请输入您要推荐该菜品的理由", toast());
		type(form, R.id.liyou, "酸甜微辣，花生香脆，很下饭。");
		submit.performClick();
		assertEquals("请输入您要推荐的菜品特点", toast());
		assertFalse(form.isFinishing());
		// Refused submits leave the dish's recommend flag at 0 on the server.
		assertEquals(0, server.row("select recommend from sc_shop_dishes where albumid = 6").getInt("recommend"));

		// with the server out of reach the send is reported as failed and the form stays
		type(form, R.id.tedian, "鸡丁花生");
		// The finally block assigns a fresh StubServer to the shared field, so later tests have a
		// server even if an assertion here fails.
		server.stop();
		try {
			submit.performClick();
			waitUntil(() -> "发送数据失败".equals(toast()));
			assertFalse(form.isFinishing());
		} finally {
			server = StubServer.start();
		}
	}

	@Test
	public void theShopPickerCachesResultsKeepsItsHistoryAndTakesVoice() throws Exception {
		SelectShop select = Robolectric.buildActivity(SelectShop.class).setup().get();
		ListView shops = select.findViewById(R.id.home_listview);
		assertEquals("没有搜索记录", ((TextView) select.findViewById(R.id.search_title_text)).getText().toString());
		// An empty keyword is refused with a toast.
		select.findViewById(R.id.menu_submit).performClick();
		assertEquals("请输入商户名", toast());
		type(select, R.id.menu_top_txt, "涮肉");
		select.findViewById(R.id.menu_submit).performClick();
		assertEquals("老城涮肉(国贸店),老城涮肉(三里屯店),", names(shops));
		// After the results load, the trailing footer row is hidden.
		assertEquals(View.GONE, shops.getAdapter().getView(shops.getCount() - 1, null, shops).getVisibility());
		// Search results are also written to the local database at Util.dbfile; the handle is
		// closed after the check.
		Sqlite3 db = new Sqlite3(Util.dbfile);
		assertEquals("112", db.getRow("select aid from sc_shops where sid=2").get("aid"));
		db.close();
		// the list comes to rest on its end (a next page, empty); a new keyword still lists its first page
		scrollToEnd(shops, select);
		type(select, R.id.menu_top_txt, "川菜");
		select.findViewById(R.id.menu_submit).performClick();
		assertEquals("蜀香川菜馆,", names(shops));

		// A new picker reads the stored history, newest keyword first.
		SelectShop again = Robolectric.buildActivity(SelectShop.class).setup().get();
		ListView found = again.findViewById(R.id.home_listview);
		again.findViewById(R.id.serch_layout).performClick();
		ListView history = again.findViewById(R.id.search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("川菜|涮肉", row(history, 0).get("key") + "|" + row(history, 1).get("key"));
		click(history, 1);
		// The list is checked right after the click, with no wait.
		assertEquals("老城涮肉(国贸店),老城涮肉(三里屯店),", names(found));

		again.findViewById(R.id.menu_top_txt_r).performClick();
		IntentForResult voice = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		// A single voice result searches at once, with no chooser.
		shadowOf(again).receiveResult(voice.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("粤港"))));
		assertEquals("粤港茶餐厅,", names(found));
	}

	@Test
	public void anUnratedShopIsLeftOutOfThePickersResults() throws Exception {
		SelectShop select = Robolectric.buildActivity(SelectShop.class).setup().get();
		// The column is retyped to varchar so an empty string can be stored for shop 1. The
		// finally block puts back value 8 and the int type even if the search fails.
		server.exec("alter table sc_shops alter column avgsort set data type varchar(10)");
		server.exec("update sc_shops set avgsort='' where sid=1");
		try {
			type(select, R.id.menu_top_txt, "涮肉");
			select.findViewById(R.id.menu_submit).performClick();
		} finally {
			server.exec("update sc_shops set avgsort='8' where sid=1");
			server.exec("alter table sc_shops alter column avgsort set data type int");
		}
		// The list is read after the restore, so it must have been filled while the click ran.
		assertEquals("老城涮肉(国贸店),", names(select.findViewById(R.id.home_listview)));
	}
}
