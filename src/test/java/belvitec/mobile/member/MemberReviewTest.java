/*
 * Robolectric tests of the Review list for a member's own or a friend's uid. The shop tab loads
 * first, and the meishi tab lists dish reviews. Helpers come from MemberListCase, and a footer
 * count of 0 marks a finished load. Reviews without stars are left out. A tab switched while a
 * request is still pending must not let the old answer fill the list.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class MemberReviewTest extends MemberListCase {

	@Test
	public void shopAndDishReviewsInTwoTabs() throws Exception {
		Util.Uid = 1;
		Review review = Robolectric.buildActivity(Review.class, home(Review.class, 1)).setup().get();
		ListView list = review.findViewById(R.id.home_listview);
		// The footer is the loading row. Its removal ends the wait.
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals("我的点评", ((TextView) review.findViewById(R.id.menu_text)).getText().toString());
		assertEquals(2, rows(list));
		assertEquals("粤港茶餐厅", text(list, 0, R.id.name));
		assertEquals("点心精致，早茶人很多。", text(list, 0, R.id.info));
		assertEquals("2014-03-12 08:30:00", text(list, 0, R.id.time));
		assertEquals("60", text(list, 0, R.id.price));
		assertEquals("4", text(list, 0, R.id.kouwei));
		// The expected distance is computed with the app's own Util.getJuLi from the shop's and
		// the current coordinates.
		assertEquals(Util.getJuLi(116.4030, 39.9020, 116.3975, 39.9087), text(list, 0, R.id.juli));
		// The fourth star shows start_02 and the fifth start_00.
		assertEquals(R.drawable.start_02, image(list, 0, R.id.start4));
		assertEquals(R.drawable.start_00, image(list, 0, R.id.start5));
		assertEquals("老城涮肉(三里屯店)", text(list, 1, R.id.name));

		review.findViewById(R.id.meishi).performClick();
		waitUntil(() -> rows(list) == 1);
		// idle keeps the loop running a little longer so a late load that added rows would be
		// caught.
		idle(200);
		assertEquals(1, rows(list));
		// The selected tab's label takes the user_review_focus colour.
		assertEquals(review.getResources().getColor(R.color.user_review_focus), ((TextView) review.findViewById(R.id.meishi)).getCurrentTextColor());
		assertEquals("水煮鱼", text(list, 0, R.id.title));
		assertEquals("蜀香川菜馆", text(list, 0, R.id.name));
		assertEquals("麻辣鲜香，鱼片嫩滑。", text(list, 0, R.id.info));
		assertEquals(R.drawable.start_02, image(list, 0, R.id.start5));
	}

	@Test
	public void aFriendsReviewsAreTheFriends() throws Exception {
		Util.Uid = 1;
		Review review = Robolectric.buildActivity(Review.class, home(Review.class, 2)).setup().get();
		ListView list = review.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals("好友点评", ((TextView) review.findViewById(R.id.menu_text)).getText().toString());
		assertEquals(1, rows(list));
		assertEquals("蜀香川菜馆", text(list, 0, R.id.name));
		review.findViewById(R.id.meishi).performClick();
		waitUntil(() -> rows(list) == 1);
		assertEquals("手切鲜羊肉", text(list, 0, R.id.title));
	}

	@Test
	public void aReviewWithoutStarsIsLeftOutAndATabSwitchedWhileLoadingShowsOnlyTheNewTab() throws Exception {
		int uid = member("critic");
		// Making stars nullable allows the unrated shop review. The other two rows are a rated
		// shop review (albumid 0) and a dish review (albumid 5).
		server.exec("alter table sc_reviews alter column stars set null");
		server.exec("insert into sc_reviews (sid, albumid, uid, stars, content, posttime) values (1, 0, ?, null, '没打分', '2014-04-01'),"
				+ " (4, 0, ?, 4, '点心精致', '2014-04-02'), (3, 5, ?, 5, '鱼片嫩滑', '2014-04-03')", uid, uid, uid);
		Util.Uid = uid;
		Review review = Robolectric.buildActivity(Review.class, home(Review.class, uid)).setup().get();
		ListView list = review.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		// Of the two shop reviews, only the rated one is listed.
		assertEquals(1, rows(list));
		assertEquals("粤港茶餐厅", text(list, 0, R.id.name));

		// While the server holds its answers, the meishi request stays pending, so its footer is
		// still shown when the shop tab is chosen again.
		server.hold();
		review.findViewById(R.id.meishi).performClick();
		assertEquals(1, list.getFooterViewsCount());
		review.findViewById(R.id.shop).performClick();
		assertTrue(server.open());
		waitUntil(() -> list.getFooterViewsCount() == 0);
		// After release, the late dish answer gets time to arrive. The list must still hold just
		// the one shop row.
		idle(300);
		assertEquals(1, rows(list));
		assertEquals("粤港茶餐厅", text(list, 0, R.id.name));
	}
}
