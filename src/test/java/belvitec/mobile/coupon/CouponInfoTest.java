/*
 * Opens a coupon's page the way a user reaches it, from the first row of a category's list, and
 * checks what the page shows, where its address and phone buttons lead, sending the coupon to a
 * phone, refusals on missing data, and saving its picture. openFirstCoupon waits for the list's
 * end-of-list toast so the whole category is listed, and cached, before Info opens with the cid
 * the list passed. Results of sending are checked in the test server's tables through server.row
 * and server.one, and local data is changed directly through Sqlite3 on Util.dbfile.
 */
package belvitec.mobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.ui.BaiDuMap;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;

public class CouponInfoTest extends CouponCase {

	/** Lists the category's coupons (caching them) and taps the first, as the user reaches the coupon page. */
	static Info openFirstCoupon(int catid) throws Exception {
		// Area 0, order 0 and this title are what Home sends for its all-city shortcut (see
		// assertList in CouponListTest), so only catid narrows the list.
		List list = start(List.class, listIntent(0, catid, 0, "全城优惠"));
		final ListView lv = list(list);
		// Row 0 is tapped only after the end-of-list toast, so every coupon of the category has
		// been loaded first.
		waitUntil(() -> "后面没有了".equals(ShadowToast.getTextOfLatestToast()));
		tap(lv, 0);
		return start(Info.class, next(list));
	}

	static Dialog sendTo(Info info, String phone) {
		info.findViewById(R.id.down).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The title is checked before typing so that a different dialog fails here; the dialog is
		// returned so callers can test whether it stayed open.
		assertEquals("下载到手机", ((android.widget.TextView) dlg.findViewById(R.id.pop_title)).getText().toString());
		((EditText) dlg.findViewById(R.id.pop_edit)).setText(phone);
		dlg.findViewById(R.id.pop_submit).performClick();
		return dlg;
	}

	@Test
	public void couponPageShowsTheCachedCouponAndShopAndSendsItToAPhone() throws Exception {
		Util.Uid = 1;
		Info info = openFirstCoupon(1);
		assertEquals("优惠券详情", text(info, R.id.menu_title));
		assertEquals("生日一位免单", text(info, R.id.title));
		assertEquals("凭本券生日当天一位免单。", text(info, R.id.info));
		assertEquals("2030-12-31 23:59:59", text(info, R.id.yxq_time));
		assertEquals("老城涮肉", text(info, R.id.name));
		assertEquals("朝阳区三里屯路11号", text(info, R.id.address));
		assertEquals("010-61234501", text(info, R.id.telphone));
		// 8 of 10: four stars, as the shop page shows
		assertEquals(R.drawable.start_02, shadowOf(((ImageView) info.findViewById(R.id.review_start4)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.start_00, shadowOf(((ImageView) info.findViewById(R.id.review_start5)).getDrawable()).getCreatedFromResId());

		info.findViewById(R.id.bt_addr).performClick();
		Intent map = next(info);
		assertEquals(BaiDuMap.class.getName(), map.getComponent().getClassName());
		// The map extras are doubles, compared with a tolerance of 1e-9.
		assertEquals(39.9105, map.getExtras().getDouble("lat"), 1e-9);
		assertEquals(116.4102, map.getExtras().getDouble("lng"), 1e-9);
		info.findViewById(R.id.bt_tel).performClick();
		Intent dial = next(info);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-61234501", dial.getDataString());

		// The number is typed with spaces around it; both the toast and the stored phone below
		// must show it trimmed.
		offMainThread(() -> sendTo(info, " 13800138000 "));
		waitUntil(() -> "优惠券已发送到手机13800138000".equals(ShadowToast.getTextOfLatestToast()));
		Dialog dlg = ShadowDialog.getLatestDialog();
		// A successful send dismisses the dialog.
		assertTrue(shadowOf(dlg).hasBeenDismissed());
		JSONObject sent = server.row("select couponid, uid, phone from sc_coupon_print");
		// Coupon 16 is the first row of category 1, and the print row must carry member 1 from
		// Util.Uid.
		assertEquals(16, sent.getInt("couponid"));
		assertEquals(1, sent.getInt("uid"));
		assertEquals("13800138000", sent.getString("phone"));
		// The coupon's prints counter on the server must read "11" after this single send.
		assertEquals("11", server.one("select prints from sc_coupon where couponid=16"));
	}

	@Test
	public void emptyPhoneAndMissingShopPhoneOrPositionAreRefused() throws Exception {
		Info info = openFirstCoupon(5); // 胡同小吃 has no phone
		info.findViewById(R.id.bt_tel).performClick();
		assertEquals("该商户还未填写联系电话", ShadowToast.getTextOfLatestToast());
		// Three spaces count as an empty number: the refusal toast shows, the dialog stays open,
		// and no print row exists for coupon 12.
		Dialog dlg = sendTo(info, "   ");
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		assertEquals(null, server.row("select id from sc_coupon_print where couponid=12"));

		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Shop 6's coordinates are zeroed in the local database before coupon 12 is opened
		// directly by its cid, and the page must treat those zeros as no position.
		db.exec("update sc_shops set map_lat='0',map_lng='0' where sid=6");
		db.close();
		Info unmarked = start(Info.class, new Intent().putExtra("cid", 12));
		unmarked.findViewById(R.id.bt_addr).performClick();
		assertEquals("该商户还未标注位置", ShadowToast.getTextOfLatestToast());
		// Refused in this way, the address button starts no map screen at all.
		assertEquals(null, next(unmarked));
	}

	@Test
	public void couponPictureIsDownloadedAndSavedToTheGallery() throws Exception {
		Info info = openFirstCoupon(1);
		info.findViewById(R.id.menu_share).performClick();
		Intent i = next(info);
		assertEquals(Info2.class.getName(), i.getComponent().getClassName());
		// The picture path is relative; Info2 stores its download under Util.getAppPath() with the
		// same path.
		assertEquals("uploads/coupon/16.jpg", i.getStringExtra("picture"));

		Info2 pic = start(Info2.class, i);
		assertEquals("优惠券图片", text(pic, R.id.menu_title));
		final File cachedPicture = new File(Util.getAppPath(), "uploads/coupon/16.jpg");
		// Saving is tapped only once the downloaded file is non-empty, so the copy in DCIM/Camera
		// can be compared by length with it.
		waitUntil(() -> cachedPicture.length() > 0);
		pic.findViewById(R.id.menu_share).performClick();
		assertEquals("图片已下载到图库", ShadowToast.getTextOfLatestToast());
		File saved = new File(Common.getSDK() + "/DCIM/Camera/16.jpg");
		assertEquals(cachedPicture.length(), saved.length());
	}
}
