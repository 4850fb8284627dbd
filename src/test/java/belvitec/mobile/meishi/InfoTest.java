/*
 * Tests the dish detail screen Info as reached from the recommendations, along with the shop page
 * it links to and its bottom menu popup. open() builds TuiJian and taps the first gallery item. It
 * then builds Info from the started intent off the main thread and idles 700 ms, so each test
 * starts from the same loaded page. Logged out, every menu action and share lead to Login. With
 * Uid 1, a like updates the count in the popup, the local cache and the server. Recommend and
 * review start their screens with the dish and shop ids, and upload sends a camera photo to the
 * server.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AddReview;
import belvitec.mobile.AlbumPictures;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.BaiDuMap;
import nortetia.android.ui.PhotoVideo;
import nortetia.android.util.Sqlite3;

public class InfoTest extends DishTestCase {

	/** The dish page of the first recommendation (手切鲜羊肉 of 老城涮肉), opened from the recommendations. */
	static Info open() throws Exception {
		TuiJian tuijian = Robolectric.buildActivity(TuiJian.class).setup().get();
		final Gallery gallery = tuijian.findViewById(R.id.gallery1);
		// Four recommendations must load before the first one can be clicked.
		waitUntil(() -> gallery.getCount() == 4);
		click(gallery, 0);
		final Intent start = started(tuijian, Info.class);
		final Info[] info = new Info[1];
		// setup runs on another thread through offMainThread. The one-element array carries the
		// result out, because a lambda cannot assign a local variable.
		offMainThread(() -> info[0] = Robolectric.buildActivity(Info.class, start).setup().get());
		// Runs the main looper for 700 ms so that work posted during setup is done before any
		// check.
		idle(700);
		return info[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theCachedDishItsShopAndNewestReviewShow() throws Exception {
		Info info = open();
		assertEquals("手切鲜羊肉|老城涮肉", text(info, R.id.title) + "|" + text(info, R.id.shop_name));
		assertEquals("肉质鲜嫩不膻，蘸麻酱特别香，每次必点。", text(info, R.id.tj_liyou));
		assertEquals("现切羊上脑，肥瘦相间", text(info, R.id.tj_tedian));
		assertEquals(View.VISIBLE, info.findViewById(R.id.ico).getVisibility());
		ListView reviews = info.findViewById(R.id.album_review);
		waitUntil(() -> reviews.getCount() == 1);
		assertEquals(1, reviews.getCount());
		assertEquals("friend", row(reviews, 0).get("username"));
		assertEquals("切得很薄，涮十秒就熟，很嫩。", row(reviews, 0).get("info"));
		// The like count is read from the server, so the label is compared with live data rather
		// than a fixed number.
		String likes = server.one("select likes from sc_shop_dishes where albumid = 1");
		assertEquals("喜欢(" + likes + ")", ((TextView) popup().findViewById(R.id.menu_bottom_bt1t)).getText().toString());

		info.findViewById(R.id.shop_name).performClick();
		// The shop page gets sid as an int and the name as a string, while AlbumPictures gets
		// every value as a string.
		Bundle shop = started(info, belvitec.mobile.shop.Info.class).getExtras();
		assertEquals("1|老城涮肉", shop.getInt("sid") + "|" + shop.getString("name"));
		info.findViewById(R.id.logo).performClick();
		Bundle pics = started(info, AlbumPictures.class).getExtras();
		assertEquals("1|1|手切鲜羊肉", pics.getString("sid") + "|" + pics.getString("albumid") + "|" + pics.getString("title"));
		// logged out, every action of the bottom menu asks for the login first
		for (int bt : new int[] { R.id.menu_bottom_bt1, R.id.menu_bottom_bt2, R.id.menu_bottom_bt3, R.id.menu_bottom_bt4 }) {
			popup().findViewById(bt).performClick();
			started(info, Login.class);
		}
		info.findViewById(R.id.menu_share).performClick();
		started(info, Login.class);
	}

	@Test
	public void theShopPageReachedFromTheDishShowsThePhoneAndOpensTheMapAndTheDialer() throws Exception {
		Info info = open();
		info.findViewById(R.id.shop_name).performClick();
		belvitec.mobile.shop.Info shop = Robolectric.buildActivity(belvitec.mobile.shop.Info.class, started(info, belvitec.mobile.shop.Info.class)).setup().get();
		assertEquals("010-61234501", text(shop, R.id.shop_telphone));
		shop.findViewById(R.id.shop_address_bt).performClick();
		Intent map = started(shop, BaiDuMap.class);
		// The map screen gets the shop's latitude as a double, compared within 1e-9.
		assertEquals(39.9105, map.getExtras().getDouble("lat"), 1e-9);
		shop.findViewById(R.id.shop_telphone_bt).performClick();
		// The phone button starts an intent whose data is a tel: URI with the shop's number.
		assertEquals("tel:010-61234501", shadowOf(shop).getNextStartedActivity().getDataString());
	}

	@Test
	public void aMemberLikesRecommendsReviewsUploadsAndShares() throws Exception {
		Util.Uid = 1;
		Info info = open();
		View menu = popup();
		// The like is clicked off the main thread, and the wait polls the label until it reads 13.
		offMainThread(() -> menu.findViewById(R.id.menu_bottom_bt1).performClick());
		waitUntil(() -> "喜欢(13)".equals(((TextView) menu.findViewById(R.id.menu_bottom_bt1t)).getText().toString()));
		assertEquals("喜欢(13)", ((TextView) menu.findViewById(R.id.menu_bottom_bt1t)).getText().toString());
		// After a like, the heart icon is drawn from ico_xin02.
		assertEquals(R.drawable.ico_xin02, shadowOf(((ImageView) menu.findViewById(R.id.menu_bottom_bt1i)).getDrawable()).getCreatedFromResId());
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// The new count of 13 must be stored both in the local sc_shop_dishes and on the server.
		assertEquals("13", db.getRow("select likes from sc_shop_dishes where albumid=1").get("likes"));
		db.close();
		assertEquals(13, server.row("select likes from sc_shop_dishes where albumid = 1").getInt("likes"));

		menu.findViewById(R.id.menu_bottom_bt2).performClick();
		Bundle tj = started(info, WoYaoTJ.class).getExtras();
		assertEquals("1|1|老城涮肉|手切鲜羊肉", tj.getInt("sid") + "|" + tj.getInt("albumid") + "|" + tj.getString("name") + "|" + tj.getString("title"));
		menu.findViewById(R.id.menu_bottom_bt3).performClick();
		Bundle review = started(info, AddReview.class).getExtras();
		assertEquals("1|1|老城涮肉-手切鲜羊肉", review.getInt("sid") + "|" + review.getInt("albumid") + "|" + review.getString("name"));

		// upload: the camera row opens the camera, and its photo goes to the server
		menu.findViewById(R.id.menu_bottom_bt4).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		assertEquals("上传图片", ((TextView) form.findViewById(R.id.pop_title)).getText().toString());
		// Row 0 of the upload dialog is the camera.
		click((ListView) form.findViewById(R.id.pop_listview), 0);
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(PhotoVideo.class.getName(), camera.intent.getComponent().getClassName());
		// The camera is told to write into the Camera folder under the app path.
		assertEquals(Util.getAppPath() + "/Camera/", camera.intent.getStringExtra("path"));
		File photo = new File(Util.getAppPath() + "/Camera/1.jpg");
		photo.getParentFile().mkdirs();
		// The file is five bytes long, the length the server's copy is later compared with.
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("file", photo.getPath()));
		waitUntil(() -> "图片已上传，请等待审核".equals(toast()));
		JSONObject up = server.row("select uid, sid, images_type, filename from sc_pictures where uid = 1");
		// The upload is recorded for shop 1 with images_type 2.
		assertEquals("1|2", up.getInt("sid") + "|" + up.getInt("images_type"));
		assertEquals(5, server.file(up.getString("filename")).length());
		// A gallery result for request 1238 whose URI cannot be read must add nothing, so the
		// count stays at one.
		shadowOf(info).callOnActivityResult(1238, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://none/1"))); // no gallery answers
		assertEquals("1", server.one("select count(*) from sc_pictures where uid = 1"));

		info.findViewById(R.id.menu_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// As a member, share opens a dialog with four choices instead of Login.
		assertEquals(4, ((ListView) share.findViewById(R.id.pop_listview)).getCount());
	}
}
