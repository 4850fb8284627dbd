/*
 * Exercises the coupon Search screen: keyword search with paging, the stored search history, voice
 * input, a keyword replaced while a load is held, and offline search of cached coupons. Every
 * search goes through the static search helper, which types into the top text field and clicks
 * submit. Paging is checked in two steps. Tapping the footer must start nothing. Scrolling to the
 * end must add rows until the end toast shows.
 */
package belvitec.mobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class CouponSearchTest extends CouponCase {

	/**
	 * Sets the keyword exactly as given, spaces included, then presses submit.
	 */
	static void search(Search s, String key) {
		((EditText) s.findViewById(R.id.menu_top_txt)).setText(key);
		s.findViewById(R.id.menu_submit).performClick();
	}

	@Test
	public void keywordSearchPagesKeepsCouponHistoryAndTakesVoiceResults() throws Exception {
		Search s = start(Search.class, new Intent());
		// Before any search, the history title shows its empty text and the history button stays
		// hidden.
		assertEquals("没有搜索记录", text(s, R.id.search_title_text));
		assertEquals(View.GONE, s.findViewById(R.id.search_title_bt).getVisibility());
		// The spaces around the keyword are expected to be trimmed: the title and the history
		// check use the bare keyword.
		search(s, " 凭本券 ");
		final ListView lv = list(s);
		waitUntil(() -> rows(lv).getCount() == 10);
		assertEquals("搜索“凭本券”的结果", text(s, R.id.search_title));
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_list).getVisibility());
		assertEquals("老城涮肉", text(lv, 0, R.id.title));
		assertEquals("生日一位免单", text(lv, 0, R.id.info));
		tap(lv, 10); // the loading footer
		assertEquals(null, next(s));
		waitUntil(() -> {
			scrollToEnd(lv);
			return rows(lv).getCount() > 10;
		});
		waitUntil(() -> "后面没有了".equals(ShadowToast.getTextOfLatestToast()));
		// This keyword has eleven matches: ten on page one and one on page two. Position 10 is
		// therefore a coupon now, not the footer.
		assertEquals(11, rows(lv).getCount());
		assertEquals("午市套餐9折", text(lv, 10, R.id.info));
		tap(lv, 10);
		// The eleventh result carries cid 6.
		assertEquals(6, next(s).getIntExtra("cid", 0));
		// the keyword is coupon history (type 3) only, once
		assertEquals("1", cached("select count(*) as n from sc_search_history where keyword='凭本券' and key_type=3").get("n"));
		assertEquals(0, Util.getSearchHistory(1).size());

		// A new Search instance reads the history the first one stored and lists exactly one
		// entry.
		Search again = start(Search.class, new Intent());
		ListView history = (ListView) again.findViewById(R.id.search_history);
		assertEquals(1, history.getCount());
		// The first click on the search bar hides the history list. The second click comes before
		// the history row is tapped.
		again.findViewById(R.id.search_bar).performClick();
		assertEquals(View.GONE, history.getVisibility());
		again.findViewById(R.id.search_bar).performClick();
		tap(history, 0);
		final ListView lv2 = list(again);
		waitUntil(() -> rows(lv2).getCount() == 10);
		assertEquals("搜索“凭本券”的结果", text(again, R.id.search_title));

		again.findViewById(R.id.menu_top_txt_r).performClick();
		// The voice button must start speech recognition for a result with request code 1230. The
		// test then answers that request itself with two candidates.
		ShadowActivity.IntentForResult voice = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		assertEquals(1230, voice.requestCode);
		shadowOf(again).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("水煮鱼", "烧卖"))));
		// With two candidates a chooser dialog appears. Picking the first one searches for it and
		// replaces the list, which ends with one row.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog pickVoice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择语音搜索结果", shadowOf(pickVoice).getTitle().toString());
		shadowOf(pickVoice).clickOnItem(0);
		waitUntil(() -> rows(lv2).getCount() == 1 && "搜索“水煮鱼”的结果".equals(text(again, R.id.search_title)));
		assertEquals("水煮鱼半价", text(lv2, 0, R.id.info));

		// the first search reached its end; a new keyword with more than ten matches still pages
		search(s, "凭");
		waitUntil(() -> rows(lv).getCount() == 10);
		waitUntil(() -> {
			scrollToEnd(lv);
			return rows(lv).getCount() > 10;
		});
		// Thirteen rows are ten on page one plus three on page two.
		waitUntil(() -> rows(lv).getCount() == 13);
	}

	@Test
	public void aNewKeywordWhileTheFirstSearchLoadsShowsOnlyItsResults() throws Exception {
		Search s = start(Search.class, new Intent());
		// Both searches are issued between hold and open. The checks then expect only the later
		// keyword's single result.
		server.hold();
		search(s, "凭本券");
		search(s, "水煮鱼");
		server.open();
		final ListView lv = list(s);
		waitUntil(() -> rows(lv).getCount() >= 1 && lv.getFooterViewsCount() == 0);
		// The extra 500 ms idle gives a late reply for the first keyword time to arrive, so a
		// count of one shows it was not added.
		idle(500);
		assertEquals(1, rows(lv).getCount());
		assertEquals("水煮鱼半价", text(lv, 0, R.id.info));
	}

	@Test
	public void withoutNetworkTheCacheIsSearchedBySubjectAndText() throws Exception {
		Search s = start(Search.class, new Intent());
		search(s, "凭本券");
		final ListView lv = list(s);
		// Waiting until sc_coupon holds ten rows ensures the first page is cached before going
		// offline.
		waitUntil(() -> rows(lv).getCount() == 10 && cached("select count(*) as n from sc_coupon").get("n").equals("10"));
		idle(300);

		offline();
		// A Search started after going offline is expected to answer from the cache.
		Search off = start(Search.class, new Intent());
		search(off, "羊");
		final ListView olv = list(off);
		// Two cached coupons match 羊. The end toast shows and no footer is left.
		waitUntil(() -> rows(olv).getCount() == 2 && olv.getFooterViewsCount() == 0);
		assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
		assertEquals("羊蝎子锅8折", text(olv, 0, R.id.info));
		assertEquals("老城涮肉", text(olv, 1, R.id.title));
		// A cached row shows 离线 where the distance would be.
		assertEquals("离线", text(olv, 1, R.id.juli));
		search(off, "生日当天"); // only in the coupon's text
		waitUntil(() -> rows(olv).getCount() == 1 && "生日一位免单".equals(text(olv, 0, R.id.info)));
		search(off, "午市"); // a coupon of the second page, never cached
		idle(300);
		assertEquals(0, rows(olv).getCount());
	}
}
