/*
 * Tests the one-to-one chat screen SiXin. chatWithFriend stores demo's profile through
 * Util.saveUserInfo, opens the chat with friend's uid and name in the intent, and waits for the
 * two seeded messages to load. A row counts as the logged-in member's own when its row layout is
 * right-aligned. One test checks loading, read marking and sending. The other starts the
 * ServerHistory service so that a pushed message from friend is added to the open chat while a
 * message in another conversation is not.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.system.ServerHistory;

public class SiXinTest extends MemberListCase {

	/** Logs demo in with the profile the member home keeps, and opens the chat with friend as the inbox does. */
	private static SiXin chatWithFriend() throws Exception {
		// uid 1 and this relative face path feed the rows demo sends; the face assertions later
		// expect the path prefixed with Util.getAppPath().
		Util.saveUserInfo(new JSONObject().put("uid", 1).put("username", "demo").put("face", "uploads/face/1.jpg"));
		Intent intent = new Intent().putExtra("pmid", 1).putExtra("uid", 2).putExtra("username", "friend");
		SiXin chat = Robolectric.buildActivity(SiXin.class, intent).setup().get();
		// The two rows are the messages each test inserts with message() before calling this
		// helper.
		waitUntil(() -> rows(list(chat)) == 2);
		return chat;
	}

	private static ListView list(SiXin chat) {
		return chat.findViewById(R.id.home_listview);
	}

	/**
	 * getView is given a null convertView, so a fresh row is inflated; the mask keeps only the
	 * horizontal part of the row's gravity.
	 */
	private static boolean mine(ListView list, int row) {
		LinearLayout v = (LinearLayout) list.getAdapter().getView(row, null, list);
		return (v.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
	}

	@Test
	public void chatShowsBothSidesAndSendsAtOnce() throws Exception {
		message(2, 1, "你好");
		message(1, 2, "在吗");
		SiXin chat = chatWithFriend();
		ListView list = list(chat);
		assertEquals("与friend的对话", ((TextView) chat.findViewById(R.id.menu_text)).getText().toString());
		assertEquals("你好", text(list, 0, R.id.info));
		assertEquals("friend", text(list, 0, R.id.name));
		// Row 0 is the message from friend (uid 2) to demo and row 1 is the one demo sent, so only
		// row 1 is right-aligned.
		assertTrue(!mine(list, 0) && mine(list, 1));
		// Opening the chat has marked friend's incoming message as read on the server.
		assertEquals("0", server.one("select isnew from sc_message where content='你好'"));

		// With the input still empty, the click only shows a toast and sends nothing, so it can
		// run on the main thread.
		chat.findViewById(R.id.button).performClick();
		assertEquals("请输入您想对好友说的话", ShadowToast.getTextOfLatestToast());
		// Rows also hold views with the id info, so the input is looked up under the send button's
		// parent to avoid matching a list row.
		EditText info = ((View) chat.findViewById(R.id.button).getParent()).findViewById(R.id.info);
		info.setText("一起吃火锅");
		offMainThread(() -> chat.findViewById(R.id.button).performClick());
		waitUntil(() -> rows(list) == 3);
		assertEquals(3, rows(list));
		assertEquals("一起吃火锅", text(list, 2, R.id.info));
		assertEquals("demo", text(list, 2, R.id.name));
		assertTrue(mine(list, 2));
		// A sent message clears the input and is appended as a third row that carries demo's own
		// name and face.
		assertEquals("", info.getText().toString());
		assertEquals(Util.getAppPath() + "/uploads/face/1.jpg", row(list, 2).get("face"));
		assertEquals("1", server.one("select count(*) from sc_message where fromuid=1 and touid=2 and content='一起吃火锅'"));
	}

	@Test
	public void pushedMessageFromThisFriendIsAddedAndOneForAnotherChatIsNot() throws Exception {
		message(2, 1, "你好");
		message(1, 2, "在吗");
		SiXin chat = chatWithFriend();
		ListView list = list(chat);
		// Both messages are inserted after the chat has loaded, so they can only reach it through
		// the service.
		message(2, 1, "到了吗");
		message(member("foodie"), 1, "另一个对话");
		ServiceController<ServerHistory> history = Robolectric.buildService(ServerHistory.class).create();
		try {
			waitUntil(() -> rows(list) == 3);
			// The extra idle gives the service time to deliver the other conversation's message as
			// well, so a count of three shows it was dropped rather than still on its way.
			idle(500);
		} finally {
			// Destroying the service in finally stops it even when the wait fails.
			history.destroy();
		}
		assertEquals(3, rows(list));
		assertEquals("到了吗", text(list, 2, R.id.info));
		assertEquals("friend", text(list, 2, R.id.name));
		assertTrue(!mine(list, 2));
		assertEquals(Util.getAppPath() + "/uploads/face/2.jpg", row(list, 2).get("face"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(ListView list, int i) {
		return (Map<String, String>) list.getAdapter().getItem(i);
	}
}
