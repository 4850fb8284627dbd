/*
 * Checks the Friends list and its two tabs: members the user follows, and members who follow the
 * user. follow() and member() set up the relations on the server, and home() passes member 1 in
 * the intent. The second test holds the server while switching tabs and checks that only the last
 * chosen tab's rows remain.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class FriendsTest extends MemberListCase {

	@Test
	public void followsAndFansInTwoTabsAndAFriendOpensTheirHome() throws Exception {
		// Member 1 follows member 2 for the first tab, and member foodie follows member 1 for the
		// second.
		follow(1, 2);
		follow(member("foodie"), 1);
		Util.Uid = 1;
		Friends friends = Robolectric.buildActivity(Friends.class, home(Friends.class, 1)).setup().get();
		ListView list = friends.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals("我的好友", ((TextView) friends.findViewById(R.id.menu_text)).getText().toString());
		assertEquals(1, rows(list));
		assertEquals("friend", text(list, 0, R.id.name));
		assertEquals("80", text(list, 0, R.id.point));

		// Idling lays out the rows so getChildAt(0) returns the first one.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent home = shadowOf(friends).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// The friend's home opens with their uid and name as extras.
		assertEquals(2, home.getIntExtra("uid", 0));
		assertEquals("friend", home.getStringExtra("name"));

		friends.findViewById(R.id.meishi).performClick();
		waitUntil(() -> rows(list) == 1 && text(list, 0, R.id.name).equals("foodie"));
		// The selected tab's text takes the focus colour.
		assertEquals(friends.getResources().getColor(R.color.user_review_focus), ((TextView) friends.findViewById(R.id.meishi)).getCurrentTextColor());
	}

	@Test
	public void tabSwitchedWhileLoadingShowsOnlyTheNewTabAndItsLoadingFooter() throws Exception {
		follow(1, 2);
		follow(member("foodie"), 1);
		Util.Uid = 1;
		Friends friends = Robolectric.buildActivity(Friends.class, home(Friends.class, 1)).setup().get();
		ListView list = friends.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);

		server.hold();
		friends.findViewById(R.id.meishi).performClick();
		// While held, the new tab shows only its loading footer.
		assertEquals(1, list.getFooterViewsCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // the loading footer
		// Clicking the footer opens nothing.
		assertNull(shadowOf(friends).getNextStartedActivity());
		friends.findViewById(R.id.shop).performClick();
		assertTrue(server.open());
		// The reply for the abandoned tab must not replace the rows of the tab chosen last.
		waitUntil(() -> list.getFooterViewsCount() == 0);
		idle(300);
		assertEquals(1, rows(list));
		assertEquals("friend", text(list, 0, R.id.name));
	}
}
