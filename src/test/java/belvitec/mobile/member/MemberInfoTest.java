/*
 * Robolectric tests of the Info profile screen, each opened with the Intent that Home's info link
 * starts so the extras match the real path. On the owner's page the sex, mail and introduction are
 * shown, edited, saved to sc_members and shown again on reopening. On a friend's page the friend's
 * details appear with no save button and a mail field that cannot be focused.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class MemberInfoTest extends AppTestCase {

	@Test
	public void profileEditStoresSexMailAndIntroduction() throws Exception {
		Util.Uid = 1;
		Home home = MemberHomeTest.open(0, null);
		home.findViewById(R.id.info).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
		assertEquals("我的个人资料", MemberHomeTest.text(info, R.id.menu_text));
		assertEquals("男", MemberHomeTest.text(info, R.id.sex));
		assertEquals("demo@example.com", MemberHomeTest.text(info, R.id.mail));
		assertEquals("爱吃火锅和川菜。", MemberHomeTest.text(info, R.id.info));

		// The sex field opens a list dialog. Item 2 selects 女, which is stored as sex 2.
		info.findViewById(R.id.sex).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview)).performItemClick(null, 2, 2);
		assertEquals("女", MemberHomeTest.text(info, R.id.sex));
		((EditText) info.findViewById(R.id.mail)).setText("new@example.com");
		((EditText) info.findViewById(R.id.info)).setText("更爱早茶。");
		// Saving finishes the activity, and the wait relies on that.
		offMainThread(() -> info.findViewById(R.id.submit).performClick());
		waitUntil(() -> info.isFinishing());
		assertEquals("个人资料已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
		// One query checks all three fields, so the row matches only if sex, mail and introduction
		// were all saved.
		assertEquals("2", server.one("select sex from sc_members where uid=1 and email='new@example.com' and info='更爱早茶。'"));

		// Built again from the same Intent, Info reloads from the server and shows the saved
		// values.
		Info again = Robolectric.buildActivity(Info.class, intent).setup().get();
		assertEquals("女", MemberHomeTest.text(again, R.id.sex));
		assertEquals("new@example.com", MemberHomeTest.text(again, R.id.mail));
		assertEquals("更爱早茶。", MemberHomeTest.text(again, R.id.info));
	}

	@Test
	public void aFriendsProfileShowsTheFriendsDetailsReadOnly() throws Exception {
		Util.Uid = 1;
		Home home = MemberHomeTest.open(2, "friend");
		home.findViewById(R.id.info).performClick();
		Info info = Robolectric.buildActivity(Info.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("好友个人信息", MemberHomeTest.text(info, R.id.menu_text));
		assertEquals("女", MemberHomeTest.text(info, R.id.sex));
		assertEquals("friend@example.com", MemberHomeTest.text(info, R.id.mail));
		assertEquals("喜欢早茶和咖啡。", MemberHomeTest.text(info, R.id.info));
		// A friend's profile is read-only: save is hidden and mail takes no focus.
		assertEquals(View.GONE, info.findViewById(R.id.submit).getVisibility());
		assertFalse(info.findViewById(R.id.mail).isFocusable());
	}
}
