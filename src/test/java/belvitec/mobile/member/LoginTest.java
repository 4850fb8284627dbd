/*
 * Robolectric tests drive the Login screen against the StubServer database. They cover password
 * login, the refusals for empty fields, a wrong password, a failing server and no network, and
 * sign-in through the QQ and Weibo buttons. The login helper types credentials, clicks submit
 * through offMainThread and waits for either a finished activity or a new toast. Tests then read
 * Util.Uid, the latest toast and the next started Intent. The system property stub.account.id
 * picks the third-party account the server answers with, and each test ends by clearing it.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import stubserver.StubServer;

public class LoginTest extends AppTestCase {
	/**
	 * Milliseconds in a day, 86,400,000. Being long keeps 89 * DAY = 7,689,600,000 from
	 * overflowing int.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	@After
	public void defaultAccount() {
		// Without this, a later test would sign in with the account an earlier test chose rather
		// than the default one (openid 10001 in the QQ test).
		System.clearProperty("stub.account.id");
	}

	/** Opens Login as every login gate does (no extras), types name and password, submits and waits for the answer. */
	static Login login(String name, String pass) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.name)).setText(name);
		((EditText) login.findViewById(R.id.pass)).setText(pass);
		// The count, not the text, marks a new toast, so a refusal repeating the previous message
		// still ends the wait.
		int toasts = ShadowToast.shownToastCount();
		offMainThread(() -> login.findViewById(R.id.submit).performClick());
		// Success finishes Login and each refusal shows a toast, so either outcome ends the wait.
		waitUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	@Test
	public void passwordLoginLogsInAndTitleButtonOpensReg() throws Exception {
		Login login = login("demo", "demo123");
		// In the seed, demo / demo123 belongs to uid 1.
		assertEquals(1, Util.Uid);
		assertTrue(login.isFinishing());

		// The title button of a fresh Login opens Reg and closes Login.
		Login other = Robolectric.buildActivity(Login.class).setup().get();
		other.findViewById(R.id.menu_share).performClick();
		assertEquals(Reg.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}

	@Test
	public void emptyFieldsWrongPasswordAndNoNetworkAreRefused() throws Exception {
		// An empty name is refused with a toast, and Login stays open.
		assertFalse(login("", "demo123").isFinishing());
		assertEquals("请输入您的登录名", ShadowToast.getTextOfLatestToast());
		// A password of blanks counts as empty.
		login("demo", "  ");
		assertEquals("请输入您的登录密码", ShadowToast.getTextOfLatestToast());
		Login wrong = login("demo", "demo124");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Util.Uid);
		assertFalse(wrong.isFinishing());
		// With the members table renamed, the server cannot answer, so the client reports that
		// sending failed. The finally block restores the table even if the assertion fails.
		server.exec("alter table sc_members rename to sc_members_x");
		try {
			assertFalse(login("demo", "demo123").isFinishing());
		} finally {
			server.exec("alter table sc_members_x rename to sc_members");
		}
		assertEquals("提交登录数据失败", ShadowToast.getTextOfLatestToast());

		Context ctx = RuntimeEnvironment.getApplication();
		// With no active network, both the password submit and the QQ button stop at the network
		// toast, and no one is logged in.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login("demo", "demo123");
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		Login qq = Robolectric.buildActivity(Login.class).setup().get();
		qq.findViewById(R.id.qq).performClick();
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Util.Uid);
	}

	@Test
	public void unboundQqSignInRegistersThroughLoginBindAndIsBoundAfterwards() throws Exception {
		// An openid with no passport row finishes Login and hands psname and openid to LoginBind.
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.qq).performClick();
		waitUntil(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginBind.class.getName(), next.getComponent().getClassName());
		assertEquals("qq", next.getStringExtra("psname"));
		assertEquals("10001", next.getStringExtra("openid"));

		// LoginBind gets the very Intent Login started and fills the name from the QQ profile.
		LoginBind bind = Robolectric.buildActivity(LoginBind.class, next).setup().get();
		assertEquals("测试用户", ((EditText) bind.findViewById(R.id.name)).getText().toString());
		((EditText) bind.findViewById(R.id.mail)).setText("qq@example.com");
		((EditText) bind.findViewById(R.id.pass)).setText("qqpass1");
		offMainThread(() -> bind.findViewById(R.id.submit).performClick());
		waitUntil(() -> bind.isFinishing());
		assertEquals("账号绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		int uid = Util.Uid;
		// Binding creates a member with the typed password and sex 1, plus a passport row with the
		// same uid, and logs that uid in.
		assertEquals(String.valueOf(uid), server.one("select uid from sc_members where username='测试用户' and password='qqpass1' and sex=1"));
		assertEquals(String.valueOf(uid), server.one("select uid from sc_passport where psname='qq' and openid='10001'"));
		// Locally the openid is kept under the key psuid.
		assertEquals("10001", Util.getPassport("qq").get("psuid"));

		// the same QQ account now logs in at once
		Util.Uid = 0;
		// Once bound, the same QQ account logs in straight away: Login finishes with the bound uid
		// and starts nothing.
		final Login again = Robolectric.buildActivity(Login.class).setup().get();
		again.findViewById(R.id.qq).performClick();
		waitUntil(() -> again.isFinishing());
		assertEquals(uid, Util.Uid);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void boundWeiboAndQqAccountsLogInAtOnceAndKeepThePassport() throws Exception {
		// Account 20002 is bound to uid 1 for weibo and to uid 2 for qq, so each button must
		// resolve its own provider's row.
		System.setProperty("stub.account.id", "20002");
		server.exec("insert into sc_passport (uid, psname, openid, posttime) values (1, 'weibo', '20002', ?), (2, 'qq', '20002', ?)",
				StubServer.now(), StubServer.now());
		// Taken before sign-in, so a 90-day expiry lands about 7,776,000,000 ms ahead and passes
		// the 89-day threshold with a day to spare.
		long now = System.currentTimeMillis();

		final Login weibo = Robolectric.buildActivity(Login.class).setup().get();
		weibo.findViewById(R.id.sina).performClick();
		waitUntil(() -> weibo.isFinishing());
		assertEquals(1, Util.Uid);
		// Login also fills Util.userinfo from member 1's row.
		assertEquals("demo", Util.userinfo.get("username"));
		Map<String, String> p = Util.getPassport("weibo");
		assertEquals("20002", p.get("psuid"));
		// the token lives 90 days: the stored expiry is epoch milliseconds that far ahead
		assertTrue(p.get("expired"), Long.parseLong(p.get("expired")) > now + 89 * DAY);

		final Login qq = Robolectric.buildActivity(Login.class).setup().get();
		qq.findViewById(R.id.qq).performClick();
		waitUntil(() -> qq.isFinishing());
		// The qq passport of the same openid leads to uid 2, again with no further screen.
		assertEquals(2, Util.Uid);
		assertNull(shadowOf(qq).getNextStartedActivity());
		p = Util.getPassport("qq");
		assertEquals("20002", p.get("psuid"));
		assertTrue(p.get("expired"), Long.parseLong(p.get("expired")) > now + 89 * DAY);
	}
}
