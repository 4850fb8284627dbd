/*
 * Drives the feedback screen through Robolectric against the test mail server. open() reaches the
 * screen as a user would, from the home screen's feedback item, and submit() fills the address and
 * text fields and presses submit. The tests check the outgoing mail's subject, recipient and body.
 * They also cover the refusal of blank text, the anonymous subject when no address is given, and
 * the failure path when the mail server is down.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;

public class YiJianTest extends AppTestCase {

	static YiJian open() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		return Robolectric.buildActivity(YiJian.class, MoreHomeTest.clicked(home, R.id.yijian)).setup().get();
	}

	static void submit(YiJian y, String mail, String info) {
		((EditText) y.findViewById(R.id.mail)).setText(mail);
		((EditText) y.findViewById(R.id.info)).setText(info);
		y.findViewById(R.id.submit).performClick();
	}

	@Test
	public void feedbackIsMailedWithTheSendersAddressInTheSubject() throws Exception {
		// Purges mail left by earlier tests, so the one-message count below counts only this
		// submission.
		server.greenMail().purgeEmailFromAllMailboxes();
		YiJian y = open();
		assertEquals("意见反馈", ((TextView) y.findViewById(R.id.menu_text)).getText().toString());
		// The padding around the address is trimmed before the address goes into the subject, as
		// the subject check below shows.
		submit(y, " demo@example.com ", "希望增加夜宵分类");
		waitUntil(() -> "您的意见已提交".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(y.isFinishing());
		MimeMessage[] mails = server.greenMail().getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("demo@example.com提交的关于四川美食网手机应用的反馈意见", mails[0].getSubject());
		assertEquals("feedback@mail.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("希望增加夜宵分类", String.valueOf(mails[0].getContent()).trim());
	}

	@Test
	public void emptyTextIsRefusedAnonymousFeedbackIsSentAndAFailedSendIsReported() throws Exception {
		server.greenMail().purgeEmailFromAllMailboxes();
		YiJian y = open();
		submit(y, "demo@example.com", "  ");
		assertEquals("请先留下您的宝贵意见和建议", ShadowToast.getTextOfLatestToast());
		// Gives any background send time to run, so the zero count proves that blank text sent
		// nothing.
		idle(300);
		assertEquals(0, server.greenMail().getReceivedMessages().length);

		submit(y, "", "分量很足");
		waitUntil(() -> server.greenMail().getReceivedMessages().length == 1);
		assertEquals("匿名用户提交的关于四川美食网手机应用的反馈意见", server.greenMail().getReceivedMessages()[0].getSubject());

		y = open();
		// With the mail server stopped the send fails and the screen must stay open for another
		// try; the finally block restarts the server for the tests that follow.
		server.greenMail().stop();
		try {
			submit(y, "", "分量很足");
			waitUntil(() -> "您的意见提交失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			assertFalse(y.isFinishing());
		} finally {
			server.greenMail().start();
		}
	}
}
