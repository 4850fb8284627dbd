/*
 * Robolectric checks of the Review screen, each reached the way the shop page reaches it:
 * openReviews taps "查看全部点评" on an Info screen and builds Review from the intent that tap started.
 * They cover the fields of a review row with the newest first, and the share menu that opens
 * AddReview with the shop's id and name. They also cover a row whose stars are not a number and a
 * shop with no reviews.
 */
package belvitec.mobile.shop;

import static belvitec.mobile.shop.ShopInfoTest.listed;
import static belvitec.mobile.shop.ShopInfoTest.star;
import static belvitec.mobile.shop.ShopInfoTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import belvitec.mobile.AddReview;
import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class ShopReviewTest extends AppTestCase {

	/** All reviews, as the shop page's "查看全部点评" opens them. */
	static Review openReviews(int sid) throws Exception {
		Info info = Robolectric.buildActivity(Info.class, listed(sid)).setup().get();
		info.findViewById(R.id.review_more).performClick();
		return Robolectric.buildActivity(Review.class, shadowOf(info).getNextStartedActivity()).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheShopsReviewsNewestFirstAndOpensAddReview() throws Exception {
		// Posted later than the shop's existing review, so it heads the list; sort1 to sort3 (3,
		// 5, 4) show as the three scores, and uid 2 shows as friend.
		server.exec("insert into sc_reviews (sid, albumid, uid, sort1, sort2, sort3, stars, price, content, posttime) values (1, 0, 2, 3, 5, 4, 3, 120, '包间环境很好，适合聚会。', '2014-04-01 18:00:00')");
		Util.Uid = 1;
		Review review = openReviews(1);
		final ListView lv = (ListView) review.findViewById(R.id.shop_review);
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("friend", text(first, R.id.user_name));
		assertEquals("包间环境很好，适合聚会。", text(first, R.id.review_info));
		assertEquals("120", text(first, R.id.review_price));
		assertEquals("3", text(first, R.id.review_kouwei));
		assertEquals("5", text(first, R.id.review_huanji));
		assertEquals("4", text(first, R.id.review_fuwu));
		assertEquals("2014-04-01 18:00:00", text(first, R.id.review_time));
		// Three stars: the third star image is start_02 and the fourth is start_00.
		assertEquals(R.drawable.start_02, star(first, R.id.review_start3));
		assertEquals(R.drawable.start_00, star(first, R.id.review_start4));
		assertEquals("羊肉很新鲜，服务周到，周末要排队。", text(lv.getAdapter().getView(1, null, lv), R.id.review_info));
		assertEquals("商户所有点评", ((TextView) review.findViewById(R.id.menu_title)).getText().toString());

		review.findViewById(R.id.menu_share).performClick();
		android.os.Bundle b = started(review, AddReview.class);
		assertEquals(1, b.getInt("sid"));
		assertEquals("老城涮肉", b.getString("name"));
	}

	@Test
	public void aReviewWhoseStarsAreNotANumberIsLeftOut() throws Exception {
		// The column becomes text so that an empty stars value can be stored; finally deletes the
		// row whatever the outcome.
		server.exec("alter table sc_reviews alter column stars set data type varchar(10)");
		int rid = server.insert("insert into sc_reviews (sid, albumid, uid, sort1, sort2, sort3, stars, price, content, posttime) values (1, 0, 2, 3, 5, 4, '', 120, '没有打星的点评', '2014-04-02 18:00:00')");
		try {
			final ListView lv = (ListView) openReviews(1).findViewById(R.id.shop_review);
			// The base review in last place shows the list has loaded; only then is every row
			// checked for the unrated one.
			waitUntil(() -> lv.getAdapter().getCount() > 0
					&& "羊肉很新鲜，服务周到，周末要排队。".equals(text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.review_info)));
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				assertNotEquals("没有打星的点评", text(lv.getAdapter().getView(i, null, lv), R.id.review_info));
		} finally {
			server.exec("delete from sc_reviews where rid=?", rid);
		}
	}

	@Test
	public void shopWithoutReviewsSaysThereAreNoMore() throws Exception {
		// Shop 2 has no reviews: the end toast comes, and the list stays empty.
		Review review = openReviews(2);
		waitUntil(() -> "后面没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) review.findViewById(R.id.shop_review)).getAdapter().getCount());
	}
}
