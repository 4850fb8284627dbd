/*
 * Drives the registration screen end to end against the test server. register() builds Reg without
 * extras, types the four fields, clicks submit off the main thread and blocks until a new toast
 * appears. Each test then reads the outcome from the latest toast, from Util state and from the
 * server's sc_members table. One test registers a member and logs in again with the same password;
 * the other walks through each refusal in turn.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class RegTest extends AppTestCase {

	/** Opens Reg as Login's title button does (no extras), fills the form, submits and waits for the answer. */
	static Reg register(String name, String mail, String pass1, String pass2) throws Exception {
		Reg reg = Robolectric.buildActivity(Reg.class).setup().get();
		((EditText) reg.findViewById(R.id.name)).setText(name);
		((EditText) reg.findViewById(R.id.mail)).setText(mail);
		((EditText) reg.findViewById(R.id.pass1)).setText(pass1);
		((EditText) reg.findViewById(R.id.pass2)).setText(pass2);
		// Counting toasts before the click lets the wait below end on the toast from this
		// submission, not on one left by an earlier call.
		int toasts = ShadowToast.shownToastCount();
		offMainThread(() -> reg.findViewById(R.id.submit).performClick());
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		return reg;
	}

	@Test
	public void newMemberIsLoggedInAndLogsInLaterWithThatPassword() throws Exception {
		Reg reg = register("newcomer", "new@example.com", "secret1", "secret1");
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		// Util.Uid holds the id the app kept after registering, and it must equal the uid of the
		// row the server created for this name and mail.
		int uid = Util.Uid;
		assertEquals(String.valueOf(uid), server.one("select uid from sc_members where username='newcomer' and email='new@example.com'"));
		assertEquals("newcomer", Util.userinfo.get("username"));

		// Clearing Uid before logging in means the later equality proves the login set it, not the
		// registration.
		Util.Uid = 0;
		assertTrue(LoginTest.login("newcomer", "secret1").isFinishing());
		assertEquals(uid, Util.Uid);
	}

	@Test
	public void emptyFieldsUnequalPasswordsAndTakenNameAreRefused() throws Exception {
		// The row count is taken before any attempt, so the equal count at the end proves that
		// none of the five refused forms inserted a member.
		String members = server.one("select count(*) from sc_members");
		register("", "a@example.com", "p1", "p1");
		assertEquals("请输入您的登录名", ShadowToast.getTextOfLatestToast());
		// A mail of a single space is refused with the same message as an empty mail, so
		// whitespace-only input counts as empty.
		register("someone", " ", "p1", "p1");
		assertEquals("请输入您的邮箱", ShadowToast.getTextOfLatestToast());
		register("someone", "a@example.com", "", "");
		assertEquals("请输入您的登录密码", ShadowToast.getTextOfLatestToast());
		register("someone", "a@example.com", "p1", "p2");
		assertEquals("您两次输入的登录密码不一致", ShadowToast.getTextOfLatestToast());
		// demo already exists in the server's data, so this form passes the local checks and is
		// refused by the server. The screen stays open and Uid stays 0.
		Reg taken = register("demo", "a@example.com", "p1", "p1");
		assertEquals("注册失败：用户名已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(taken.isFinishing());
		assertEquals(0, Util.Uid);
		assertEquals(members, server.one("select count(*) from sc_members"));
	}
}
