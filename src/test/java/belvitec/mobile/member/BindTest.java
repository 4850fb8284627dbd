/*
 * Checks binding and unbinding of two external passports on Bind. Each step compares the button
 * icons, the local passport store read through Util.getPassport and the sc_passport table on the
 * server. Each open() builds a new activity, so later checks reflect only what was stored.
 * Unbinding needs a confirm dialog, and a negative answer keeps the binding.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class BindTest extends AppTestCase {

	/** Opens Bind as the member home does (Bundle uid). */
	static Bind open() {
		// The member id is read from Util.Uid at call time, so set it before opening.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bind.class).putExtra("uid", Util.Uid);
		return Robolectric.buildActivity(Bind.class, intent).setup().get();
	}

	static int icon(Bind bind, int id) {
		return shadowOf(((ImageView) bind.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns the openid the server holds for member 1 under this passport name, or null when
	 * there is no row.
	 */
	static String serverPassport(String psname) throws Exception {
		return server.one("select openid from sc_passport where uid=1 and psname=?", psname);
	}

	/**
	 * Clicks a button of the latest dialog, then idles the main looper so work posted by the click
	 * runs before returning.
	 */
	static void confirm(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bindingIsStoredAndUnbindingAsksFirstAndSticks() throws Exception {
		Util.Uid = 1;
		final Bind bind = open();
		assertEquals(R.drawable.ico_off, icon(bind, R.id.ico_sina_bt));
		assertEquals(R.drawable.ico_off, icon(bind, R.id.ico_qq_bt));

		bind.findViewById(R.id.ico_qq_bt).performClick();
		// Waits for both the icon change and the local passport record, since the two may not
		// happen together.
		waitUntil(() -> icon(bind, R.id.ico_qq_bt) == R.drawable.ico_on && Util.getPassport("qq") != null);
		assertEquals("10001", Util.getPassport("qq").get("psuid"));
		assertEquals("10001", serverPassport("qq"));
		bind.findViewById(R.id.ico_sina_bt).performClick();
		waitUntil(() -> icon(bind, R.id.ico_sina_bt) == R.drawable.ico_on && Util.getPassport("weibo") != null);
		assertEquals("10001", Util.getPassport("weibo").get("psuid"));
		assertEquals("10001", serverPassport("weibo"));

		Bind again = open();
		assertEquals(R.drawable.ico_sina03, icon(again, R.id.ico_sina_i));
		assertEquals(R.drawable.ico_qzone04, icon(again, R.id.ico_qq_i));
		assertEquals(R.drawable.ico_txun02, icon(again, R.id.ico_txun_i));

		again.findViewById(R.id.ico_qq_bt).performClick();
		assertEquals("是否确定要取消QQ账号的绑定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Cancelling leaves the local passport in place.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("10001", Util.getPassport("qq").get("psuid"));
		again.findViewById(R.id.ico_qq_bt).performClick();
		// The icon goes off right away, while the local and server records are removed later,
		// hence the waits that follow.
		offMainThread(() -> confirm(DialogInterface.BUTTON_POSITIVE));
		assertEquals(R.drawable.ico_off, icon(again, R.id.ico_qq_bt));
		waitUntil(() -> Util.getPassport("qq") == null);
		assertNull(serverPassport("qq"));

		Bind third = open();
		// A fresh activity shows only the remaining binding as on.
		assertEquals(R.drawable.ico_off, icon(third, R.id.ico_qq_bt));
		assertEquals(R.drawable.ico_on, icon(third, R.id.ico_sina_bt));
		third.findViewById(R.id.ico_sina_bt).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> Util.getPassport("weibo") == null);
		assertNull(serverPassport("weibo"));
		assertEquals(R.drawable.ico_off, icon(open(), R.id.ico_sina_bt));
	}
}
