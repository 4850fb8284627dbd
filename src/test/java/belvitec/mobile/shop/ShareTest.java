/*
 * Exercises the shop page's share list of four platforms. share() opens the list, picks a platform
 * by index and reports the toast that followed, and weiboLog() gathers what the app logged under
 * its tag. The results depend on whether the logged-in member has unexpired passports bound.
 */
package belvitec.mobile.shop;

import static belvitec.mobile.shop.ShopInfoTest.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;

public class ShareTest extends AppTestCase {

	/** Opens the share list from the shop page's title bar and picks a platform; returns the toasts shown since. */
	static String share(Info info, int platform) throws Exception {
		// Compares toast counts, because the latest toast could be left over from an earlier
		// share.
		int before = ShadowToast.shownToastCount();
		info.findViewById(R.id.menu_share).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview);
		assertEquals(4, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(platform, null, lv), platform, platform);
		idle(200);
		return ShadowToast.shownToastCount() == before ? null : ShadowToast.getTextOfLatestToast();
	}

	static String weiboLog() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Util.tag)) s.append(item.msg).append('\n');
		return s.toString();
	}

	@Test
	public void boundMemberSharesTheShopThroughQqWeiboAndWeChat() throws Exception {
		Util.Uid = 1;
		// Sets the expiry in milliseconds, two hours ahead, so both passports are current.
		String expires = String.valueOf(System.currentTimeMillis() + 7200000L);
		Util.updatePassport(1, "qq", "10001", "qq-token", expires);
		Util.updatePassport(1, "weibo", "20001", "weibo-token", expires);
		Info info = Robolectric.buildActivity(Info.class, listed(1)).setup().get();
		assertEquals("分享成功", share(info, 0));
		assertEquals("分享成功", share(info, 1));
		assertEquals(null, share(info, 2));
		// Index 2 gives no toast; the shop's description must appear in the log instead, and the
		// log is also the failure message.
		assertTrue(weiboLog(), weiboLog().contains("传统铜锅涮肉，手切鲜羊肉"));
		assertEquals(null, share(info, 3));
	}

	@Test
	public void withoutBoundPassportsOnlyWeChatShares() throws Exception {
		Util.Uid = 1;
		// A passport bound to member 2 does not count for member 1, so the first three platforms
		// ask for authorisation, while index 3 shares with no toast.
		Util.updatePassport(2, "qq", "10002", "other-token", String.valueOf(System.currentTimeMillis() + 7200000L));
		Info info = Robolectric.buildActivity(Info.class, listed(1)).setup().get();
		for (int platform = 0; platform < 3; platform++)
			assertEquals("还未绑定账号或者已过期，请重新授权", share(info, platform));
		assertEquals(null, share(info, 3));
	}
}
