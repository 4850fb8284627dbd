/*
 * Checks ChangePass: a successful change, after which only the new password logs in, and each
 * refusal with its toast. The helper builds the activity with the member id from Util.Uid, fills
 * the three fields and waits for the answer. A refused change must leave the server password as it
 * was.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class ChangePassTest extends AppTestCase {

	/** Opens ChangePass as the member home does (Bundle uid), fills it, submits and waits for the answer. */
	static ChangePass change(String old, String pass1, String pass2) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePass.class).putExtra("uid", Util.Uid);
		ChangePass cp = Robolectric.buildActivity(ChangePass.class, intent).setup().get();
		((EditText) cp.findViewById(R.id.old)).setText(old);
		((EditText) cp.findViewById(R.id.pass1)).setText(pass1);
		((EditText) cp.findViewById(R.id.pass2)).setText(pass2);
		// Each outcome, success or refusal, shows a toast, so waiting for the count to grow past
		// this value marks the end of the request.
		int toasts = ShadowToast.shownToastCount();
		offMainThread(() -> cp.findViewById(R.id.submit).performClick());
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		return cp;
	}

	@Test
	public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		Util.Uid = 2;
		assertTrue(change("friend123", "friend456", "friend456").isFinishing());
		assertEquals("您的登录密码已修改", ShadowToast.getTextOfLatestToast());

		// Clearing Util.Uid first lets the next checks show whether each login set it.
		Util.Uid = 0;
		assertFalse(LoginTest.login("friend", "friend123").isFinishing());
		assertEquals(0, Util.Uid);
		assertTrue(LoginTest.login("friend", "friend456").isFinishing());
		assertEquals(2, Util.Uid);
	}

	@Test
	public void emptyFieldsUnequalNewPasswordsAndWrongOldAreRefused() throws Exception {
		Util.Uid = 1;
		change("", "n1", "n1");
		assertEquals("请输入您的旧密码", ShadowToast.getTextOfLatestToast());
		// A new password of only spaces counts as empty.
		change("demo123", " ", " ");
		assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
		change("demo123", "n1", "n2");
		assertEquals("您两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		// A wrong old password keeps the form open and the stored password unchanged.
		assertFalse(change("demo12", "n1", "n1").isFinishing());
		assertEquals("密码修改失败：旧密码不正确", ShadowToast.getTextOfLatestToast());
		assertEquals("demo123", server.one("select password from sc_members where uid=1"));
	}
}
