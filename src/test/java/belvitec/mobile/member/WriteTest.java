/*
 * Tests writing a private message with Write and picking its recipient in SelectFriend. The first
 * test submits without text and then without a recipient to see both refusals. It then follows the
 * picker's start-for-result round trip by hand: it builds SelectFriend from the captured intent
 * and hands the picker's result back to Write. Finally it checks, as the recipient, that the
 * message shows in the inbox and in the chat. The second test holds the server so the friend list
 * is still loading when the tab is switched, and checks that only the new tab's list is shown.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class WriteTest extends MemberListCase {

	@Test
	public void pickAFriendWriteAndSendThenTheFriendReadsIt() throws Exception {
		// follow(1, 2) makes member 2 a friend of member 1, so the picker lists exactly one row
		// for user 1.
		follow(1, 2);
		Util.Uid = 1;
		Write write = Robolectric.buildActivity(Write.class, new Intent()).setup().get();
		TextView name = write.findViewById(R.id.name);
		assertEquals("点击这里选择收信人", name.getText().toString());
		// Empty text is refused first, on the main thread, before any check for a recipient.
		write.findViewById(R.id.submit).performClick();
		assertEquals("请输入您想对好友说的话", ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.info)).setText("周六中午见");
		// With text but no recipient, the submit is refused with a toast and the screen stays
		// open.
		offMainThread(() -> write.findViewById(R.id.submit).performClick());
		waitUntil(() -> "请选择收信人".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请选择收信人", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());

		name.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
		assertEquals(SelectFriend.class.getName(), pick.intent.getComponent().getClassName());
		SelectFriend select = Robolectric.buildActivity(SelectFriend.class, pick.intent).setup().get();
		ListView friends = select.findViewById(R.id.home_listview);
		waitUntil(() -> rows(friends) == 1);
		// Draining the main looper lets the list lay out its rows, so getChildAt(0) returns the
		// friend's row.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		assertTrue(select.isFinishing());
		// Robolectric does not pass results between activities, so the picker's result code and
		// intent are handed to Write here; the label then shows the picked friend.
		shadowOf(write).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("friend", name.getText().toString());
		offMainThread(() -> write.findViewById(R.id.submit).performClick());
		waitUntil(() -> write.isFinishing());
		assertEquals("私信已发送", ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());

		// Setting Uid to 2 makes the rest of the test act as the recipient.
		Util.Uid = 2;
		Message inbox = Robolectric.buildActivity(Message.class, home(Message.class, 2)).setup().get();
		inbox.findViewById(R.id.meishi).performClick();
		ListView list = inbox.findViewById(R.id.home_listview);
		waitUntil(() -> rows(list) == 1);
		assertEquals("demo", text(list, 0, R.id.name));
		assertEquals("周六中午见", text(list, 0, R.id.title));
		// The chat is opened with only uid and username and no pmid, and it still loads the one
		// message.
		SiXin chat = Robolectric.buildActivity(SiXin.class, new Intent().putExtra("uid", 1).putExtra("username", "demo")).setup().get();
		ListView talk = chat.findViewById(R.id.home_listview);
		waitUntil(() -> rows(talk) == 1);
		assertEquals("周六中午见", text(talk, 0, R.id.info));
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
	}

	@Test
	public void friendPickerTabSwitchedWhileLoadingShowsOnlyTheNewTab() throws Exception {
		follow(1, 2);
		follow(member("foodie"), 1);
		Util.Uid = 1;
		// server.hold() leaves requests unanswered until server.open(), so the first tab's load is
		// still pending when the tab is switched.
		server.hold();
		SelectFriend select = Robolectric.buildActivity(SelectFriend.class, new Intent()).setup().get();
		ListView friends = select.findViewById(R.id.home_listview);
		// Row 0 is the loading footer; clicking it must neither pick a friend nor finish the
		// picker.
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0); // the loading footer
		assertFalse(select.isFinishing());
		select.findViewById(R.id.meishi).performClick();
		// open() releases the held requests, so replies for both the old tab and the new tab can
		// arrive after this.
		assertTrue(server.open());
		waitUntil(() -> rows(friends) > 0);
		// The idle lets the old tab's reply arrive too, so a single row proves that reply was
		// discarded.
		idle(300);
		assertEquals(1, rows(friends));
		// foodie follows user 1 but user 1 does not follow foodie, so foodie is listed only on the
		// tab switched to.
		assertEquals("foodie", text(friends, 0, R.id.name));
	}
}
