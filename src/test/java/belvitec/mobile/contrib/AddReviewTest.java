/*
 * Tests the review form in its two modes: a shop review with three rows of stars, and a dish
 * review reached from the dish page, where the stars are hidden. Each test fills the form,
 * submits, waits for the activity to finish, and then checks the rows and counters the server
 * holds. The last test walks through every refusal message in order before a valid submit.
 */
package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import belvitec.mobile.AddReview;
import belvitec.mobile.AlbumInfo;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class AddReviewTest extends ContribTestCase {
	/**
	 * 41 characters long, inside the 30 to 140 range the form enforces. With the 川菜 prefix used in
	 * the first test it becomes 43.
	 */
	static final String TEXT = "味道很正宗，水煮鱼的鱼片非常嫩滑，麻辣程度刚刚好，服务员上菜也很快，下次还会再来。";

	static AddReview open(int sid, String name) {
		return Robolectric.buildActivity(AddReview.class, new Intent(RuntimeEnvironment.getApplication(), AddReview.class)
				.putExtra("sid", sid).putExtra("name", name)).setup().get();
	}

	/**
	 * Returns the drawable resource id shown by a star view, so a test can tell a lit star
	 * (start_12) from an unlit one (start_10).
	 */
	static int star(AddReview a, int id) {
		return drawable(a.findViewById(id));
	}

	@Test
	public void memberReviewsAShopAndItsScoresAreUpdated() throws Exception {
		Util.Uid = 1;
		AddReview a = open(3, "蜀香川菜馆");
		assertEquals("蜀香川菜馆", text(a, R.id.shop_name));
		// Clicking the fourth star of row a lights stars one to four. Star five stays start_10, so
		// stars above the clicked one stay off.
		a.findViewById(R.id.review_a_start4).performClick();
		a.findViewById(R.id.review_b_start3).performClick();
		a.findViewById(R.id.review_c_start5).performClick();
		assertEquals(R.drawable.start_12, star(a, R.id.review_a_start4));
		assertEquals(R.drawable.start_10, star(a, R.id.review_a_start5));
		type(a, R.id.review_info, "川菜" + TEXT);
		type(a, R.id.review_price, "80");
		offMainThread(() -> a.findViewById(R.id.review_add).performClick());
		waitUntil(a::isFinishing);

		assertEquals("点评成功，感谢您的参与", toast());
		assertTrue(a.isFinishing());
		JSONObject r = server.row("select * from sc_reviews where content=?", "川菜" + TEXT);
		// The scores are stored as sort1 to sort3 in the order clicked (4, 3, 5), with albumid 0
		// for a shop review and the typed price of 80.
		assertEquals("1|3|0|4|3|5|80", String.join("|", r.getString("uid"), r.getString("sid"), r.getString("albumid"),
				r.getString("sort1"), r.getString("sort2"), r.getString("sort3"), r.getString("price")));
		JSONObject shop = server.row("select reviews, sort1, sort2, sort3, avgsort, avgprice from sc_shops where sid=3");
		// Comparing the whole aggregate row at once means any counter the review failed to update
		// breaks the test.
		assertEquals("{\"reviews\":3,\"sort1\":9,\"sort2\":6,\"sort3\":8,\"avgsort\":8,\"avgprice\":73}", shop.toString());
	}

	@Test
	public void aDishReviewNeedsNoStarsAndShowsOnTheDishPage() throws Exception {
		Util.Uid = 1;
		Intent dish = new Intent(RuntimeEnvironment.getApplication(), AlbumInfo.class).putExtra("sid", "1").putExtra("albumid", "1")
				.putExtra("name", "手切鲜羊肉").putExtra("title", "老城涮肉").putExtra("thumb", Util.getAppPath() + "/uploads/noimg.gif")
				.putExtra("likes", "12").putExtra("num", "2");
		AlbumInfo info = Robolectric.buildActivity(AlbumInfo.class, dish).setup().get();
		// The dish page shows its bottom menu in a popup window that appears after setup, so the
		// test waits for the popup before pressing its third button.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.menu_bottom_bt3).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		AddReview a = Robolectric.buildActivity(AddReview.class, next).setup().get();
		assertEquals("老城涮肉-手切鲜羊肉", text(a, R.id.shop_name));
		// A dish review hides the star layout, so submitting with text only is accepted.
		assertEquals(View.GONE, a.findViewById(R.id.start_layout).getVisibility());
		type(a, R.id.review_info, TEXT);
		a.findViewById(R.id.review_add).performClick();
		waitUntil(a::isFinishing);
		assertEquals("点评成功，感谢您的参与", toast());

		// The dish's comments counter is 2 after this review.
		assertEquals("2", server.one("select comments from sc_shop_dishes where albumid=1"));
		AlbumInfo again = Robolectric.buildActivity(AlbumInfo.class, dish).setup().get();
		ListView reviews = (ListView) again.findViewById(R.id.album_review);
		// The page is reopened so the list is fetched again; the new review must come first, ahead
		// of the existing one.
		waitUntil(() -> reviews.getCount() == 2);
		String rows = rows(reviews);
		assertTrue(rows, rows.startsWith("demo," + TEXT));
		assertTrue(rows, rows.contains("friend,切得很薄"));
	}

	@Test
	public void eachMissingScoreAndATextOutside30To140AreRefused() throws Exception {
		Util.Uid = 1;
		AddReview a = open(4, "粤港茶餐厅");
		// Checks run in a fixed order: taste, environment and service (rows a, b, c), then the
		// text. Each step below satisfies only the first check that fails.
		a.findViewById(R.id.review_add).performClick();
		assertEquals("请先给口味打分后再提交", toast());
		a.findViewById(R.id.review_a_start5).performClick();
		// Clicking star 2 after star 5 lowers the score, so stars above 2 go dark again.
		a.findViewById(R.id.review_a_start2).performClick();
		assertEquals(R.drawable.start_12, star(a, R.id.review_a_start2));
		assertEquals(R.drawable.start_10, star(a, R.id.review_a_start3));
		a.findViewById(R.id.review_add).performClick();
		assertEquals("请先给环境打分后再提交", toast());
		a.findViewById(R.id.review_b_start1).performClick();
		a.findViewById(R.id.review_add).performClick();
		assertEquals("请先给服务打分后再提交", toast());
		a.findViewById(R.id.review_c_start1).performClick();
		// Text of spaces only is refused as empty.
		type(a, R.id.review_info, "   ");
		a.findViewById(R.id.review_add).performClick();
		assertEquals("您输入评论", toast());
		// 29 and 141 characters sit just outside the bounds, and both get the same message.
		for (String text : new String[] { "早".repeat(29), "早".repeat(141) }) {
			type(a, R.id.review_info, text);
			a.findViewById(R.id.review_add).performClick();
			assertEquals("评论字数必须控制在30——140个之间", toast());
		}
		// sid 4 still has one review, so no refused submit was sent.
		assertEquals("1", server.one("select count(*) from sc_reviews where sid=4"));
		// Exactly 30 characters is accepted, so the lower bound is inclusive.
		type(a, R.id.review_info, "早".repeat(30));
		a.findViewById(R.id.review_add).performClick();
		waitUntil(a::isFinishing);
		assertEquals("点评成功，感谢您的参与", toast());
		assertEquals("2", server.one("select count(*) from sc_reviews where sid=4"));
	}
}
