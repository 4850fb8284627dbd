/*
 * Robolectric tests of the Message inbox. The first tab lists notices (fromuid 0) and the meishi
 * tab lists private messages. Unread rows show ico_msg02 and, for private messages, a
 * focus-coloured title. Read rows show ico_msg01 and the blank colour. Listing a notice marks it
 * read. Row views are checked after reuse as convertView. A tab switched while a request is
 * pending must show only the new tab.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class MessageTest extends MemberListCase {

	/**
	 * Waits for the loading footer to go, which marks a finished load.
	 */
	private static ListView inbox(Message m) throws Exception {
		ListView list = m.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		return list;
	}

	@Test
	public void noticesAndPrivateMessagesInTwoTabsUnreadMarked() throws Exception {
		// isnew is left to its default here, so the notice is unread. The private message goes to
		// the other tab.
		server.exec("insert into sc_message (fromuid, touid, subject, content, posttime) values (0, 1, '欢迎加入', '欢迎加入美食指南', '2014-04-01 09:00:00')");
		message(2, 1, "周末一起吃火锅？");
		Util.Uid = 1;
		Message m = Robolectric.buildActivity(Message.class, home(Message.class, 1)).setup().get();
		ListView list = inbox(m);
		assertEquals("我收到的消息", ((TextView) m.findViewById(R.id.menu_title)).getText().toString());
		assertEquals(1, rows(list));
		assertEquals("欢迎加入", text(list, 0, R.id.title));
		assertEquals(R.drawable.ico_msg02, image(list, 0, R.id.ico));

		// The wait checks the title too, since the notice row also counts as one row.
		m.findViewById(R.id.meishi).performClick();
		waitUntil(() -> rows(list) == 1 && text(list, 0, R.id.title).equals("周末一起吃火锅？"));
		assertEquals("friend", text(list, 0, R.id.name));
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		// An unread private message gets a user_review_focus title.
		assertEquals(m.getResources().getColor(R.color.user_review_focus), title.getCurrentTextColor());

		// Running the main looper lays out the rows, so getChildAt(0) is a real row.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A private message row opens SiXin with the sender's uid and username.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(m).getNextStartedActivity();
		assertEquals(SiXin.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("uid", 0));
		assertEquals("friend", chat.getStringExtra("username"));
		// The title button starts Write.
		m.findViewById(R.id.menu_share).performClick();
		assertEquals(Write.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// a notice once listed is read
		ListView again = inbox(Robolectric.buildActivity(Message.class, home(Message.class, 1)).setup().get());
		// The notice listed above now shows the read icon.
		assertEquals(R.drawable.ico_msg01, image(again, 0, R.id.ico));
	}

	@Test
	public void aRowViewTheListReusesShowsItsOwnMessage() throws Exception {
		// One read and one unread notice. third's message is marked read, and friend's stays new.
		server.exec("insert into sc_message (fromuid, touid, subject, content, posttime, isnew) values (0, 1, '旧通知', '旧通知', '2014-03-01 09:00:00', 0)");
		server.exec("insert into sc_message (fromuid, touid, subject, content, posttime) values (0, 1, '新通知', '新通知', '2014-04-01 09:00:00')");
		int third = member("third");
		message(third, 1, "一起喝早茶？");
		server.exec("update sc_message set isnew=0 where fromuid=?", third);
		message(2, 1, "周末一起吃火锅？");
		Util.Uid = 1;
		Message m = Robolectric.buildActivity(Message.class, home(Message.class, 1)).setup().get();
		ListView list = inbox(m);
		// This adapter is used after the tab switch too, so both tabs draw through it.
		android.widget.ListAdapter rows = list.getAdapter();
		// a new notice's row, reused as the list scrolls for an old one
		View notice = rows.getView(0, null, list);
		// The unread notice's row is passed back as convertView for the read one, and its icon
		// must change to ico_msg01.
		rows.getView(1, notice, list);
		assertEquals(R.drawable.ico_msg01, shadowOf(((ImageView) notice.findViewById(R.id.ico)).getDrawable()).getCreatedFromResId());

		m.findViewById(R.id.meishi).performClick();
		waitUntil(() -> rows(list) == 2);
		// The private rows are drawn into the reused view, so nothing of the notice may remain.
		View chat = rows.getView(0, notice, list);
		assertEquals("friend", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		View old = rows.getView(1, chat, list);
		assertEquals("third|一起喝早茶？", ((TextView) old.findViewById(R.id.name)).getText() + "|" + ((TextView) old.findViewById(R.id.title)).getText());
		// A read private message has a title in the blank colour.
		assertEquals(m.getResources().getColor(R.color.blank), ((TextView) old.findViewById(R.id.title)).getCurrentTextColor());
	}

	@Test
	public void tabSwitchedWhileLoadingShowsOnlyTheNewTabAndItsLoadingFooter() throws Exception {
		server.exec("insert into sc_message (fromuid, touid, subject, content, posttime) values (0, 1, '欢迎加入', '欢迎加入美食指南', '2014-04-01 09:00:00')");
		message(2, 1, "周末一起吃火锅？");
		Util.Uid = 1;
		Message m = Robolectric.buildActivity(Message.class, home(Message.class, 1)).setup().get();
		ListView list = inbox(m);

		// With answers held, the meishi tab shows only its loading footer. Clicking that footer
		// must start nothing.
		server.hold();
		m.findViewById(R.id.meishi).performClick();
		assertEquals(1, list.getFooterViewsCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // the loading footer
		assertNull(shadowOf(m).getNextStartedActivity());
		m.findViewById(R.id.shop).performClick();
		assertTrue(server.open());
		inbox(m);
		// After release, the late meishi answer gets time to arrive. Only the notice may be
		// listed.
		idle(300);
		assertEquals(1, rows(list));
		assertEquals("欢迎加入", text(list, 0, R.id.title));
	}
}
