/*
 * Tests the shop page (Info) and provides helpers that the other shop tests import. listed()
 * caches a shop from the stub server's table the way a list would, and returns the Intent that its
 * row opens. text(), star() and started() read a label, a star image's resource, and the next
 * started screen with its extras; bottom() and popup() reach the bottom menu that the page pops
 * up. The tests cover online loading and offline reuse, the links to the map, dialer and
 * sub-screens, the member menu, a malformed rating and redirection to login.
 */
package belvitec.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import belvitec.mobile.AddPicture;
import belvitec.mobile.AddReview;
import belvitec.mobile.Album;
import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.BaiDuMap;
import nortetia.android.ui.PhotoVideo;
import nortetia.android.util.Sqlite3;

public class ShopInfoTest extends AppTestCase {

	/** Caches the shop as a shop list does, and returns the Intent its row's logo sends to the shop page. */
	static Intent listed(int sid) throws Exception {
		// Selects the columns a shop list stores, with the phone column renamed to tel.
		JSONObject r = server.row("select sids, aid, catid, name, c_dianhua as tel, thumb, map_lng, map_lat, avgsort, avgprice, reviews, posttime from sc_shops where sid=?", sid);
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// posttime is passed to the local cache together with the row.
		Util.syncSaveShopData(db, String.valueOf(sid), r.getString("posttime"), r);
		db.close();
		Bundle b = new Bundle();
		b.putInt("sid", sid);
		b.putString("name", r.getString("name"));
		b.putString("logo", Util.getAppPath() + "/" + r.getString("thumb"));
		// Coordinates are passed as strings, while the map and around screens receive them as
		// doubles, as the links test checks.
		b.putString("lat", r.get("map_lat").toString());
		b.putString("lng", r.get("map_lng").toString());
		b.putString("tel", r.getString("tel"));
		return new Intent(RuntimeEnvironment.getApplication(), Info.class).putExtras(b);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int star(View parent, int id) {
		// Returns the resource id the star's drawable was created from: at a rating of 8 of 10 the
		// fourth star is start_02, at 7 of 10 it is start_01, and the fifth is start_00 in both
		// cases.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The started activity must be cls; returns its extras. */
	static Bundle started(Activity a, Class<?> cls) {
		// Fails if the next started screen is of another class.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i.getExtras();
	}

	/** Clicks a button of the bottom menu that the shop page pops up after half a second. */
	static void bottom(Activity page, int id) throws Exception {
		// Matching the popup's context to this page skips a popup left over from a page built
		// earlier in the test.
		waitUntil(() -> popup() != null && popup().getContentView().getContext() == page);
		popup().getContentView().findViewById(id).performClick();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void onlineShowsServerDetailsAndNewestReviewAndCachesThemForOffline() throws Exception {
		Intent row = listed(1);
		Info info = Robolectric.buildActivity(Info.class, row).setup().get();
		waitUntil(() -> "8".equals(text(info, R.id.shop_kouwei)));
		assertEquals("老城涮肉", text(info, R.id.shop_name));
		assertEquals("95", text(info, R.id.shop_price));
		assertEquals("8", text(info, R.id.shop_kouwei));
		assertEquals("7", text(info, R.id.shop_huanji));
		assertEquals("朝阳区三里屯路11号", text(info, R.id.shop_address));
		assertEquals("010-61234501", text(info, R.id.shop_telphone));
		View page = info.findViewById(R.id.shopinfo);
		assertEquals(R.drawable.start_02, star(page, R.id.shop_start4)); // avgsort 8 of 10
		assertEquals(R.drawable.start_00, star(page, R.id.shop_start5));
		// Waits until the shop image has been downloaded into the app folder as
		// uploads/shop/1.jpg.
		waitUntil(() -> new File(Util.getAppPath(), "uploads/shop/1.jpg").length() > 0);

		ListView reviews = (ListView) info.findViewById(R.id.shop_review);
		assertEquals(1, reviews.getAdapter().getCount());
		View rev = reviews.getAdapter().getView(0, null, reviews);
		assertEquals("demo", ((TextView) rev.findViewById(R.id.user_name)).getText().toString());
		assertEquals("羊肉很新鲜，服务周到，周末要排队。", ((TextView) rev.findViewById(R.id.review_info)).getText().toString());
		assertEquals("90", ((TextView) rev.findViewById(R.id.review_price)).getText().toString());
		assertEquals(R.drawable.start_02, star(rev, R.id.review_start4));
		assertEquals(R.drawable.start_00, star(rev, R.id.review_start5));
		waitUntil(() -> new File(Util.getAppPath(), "uploads/face/1.jpg").length() > 0);

		// The server values change and the network is then switched off, so the new page must show
		// the values cached while online, not the new address or the price 200.
		server.exec("update sc_shops set c_xxdizhi='新地址', avgprice=200 where sid=1");
		shadowOf((ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Info offline = Robolectric.buildActivity(Info.class, row).setup().get();
		assertEquals("95", text(offline, R.id.shop_price));
		assertEquals("8", text(offline, R.id.shop_kouwei));
		assertEquals("朝阳区三里屯路11号", text(offline, R.id.shop_address));
		assertEquals(R.drawable.start_02, star(offline.findViewById(R.id.shopinfo), R.id.shop_start4));
		assertEquals(R.drawable.start_00, star(offline.findViewById(R.id.shopinfo), R.id.shop_start5));
	}

	@Test
	public void linksOpenMapDialerAlbumsPicturesReviewsAroundBranchesAndDetails() throws Exception {
		Info info = Robolectric.buildActivity(Info.class, listed(1)).setup().get();
		info.findViewById(R.id.shop_address_bt).performClick();
		Bundle b = started(info, BaiDuMap.class);
		// Coordinates arrive as doubles, converted from the string extras that listed() sets.
		assertEquals(39.9105, b.getDouble("lat"), 1e-9);
		assertEquals(116.4102, b.getDouble("lng"), 1e-9);
		info.findViewById(R.id.shop_telphone_bt).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-61234501", dial.getDataString());
		// Each of these four links opens its screen with the shop id and name.
		int[] ids = { R.id.albumpic, R.id.shop_pic, R.id.review_more, R.id.shop_info };
		Class<?>[] targets = { Album.class, HuanJing.class, Review.class, Detaile.class };
		for (int i = 0; i < ids.length; i++) {
			info.findViewById(ids[i]).performClick();
			b = started(info, targets[i]);
			assertEquals(1, b.getInt("sid"));
			assertEquals("老城涮肉", b.getString("name"));
		}
		info.findViewById(R.id.shop_zhoub).performClick();
		b = started(info, ZhouBian.class);
		assertEquals(39.9105, b.getDouble("lat"), 1e-9);
		info.findViewById(R.id.shop_fend).performClick();
		b = started(info, Branch.class);
		assertEquals(1, b.getInt("sid"));
		assertEquals(1, b.getInt("sids"));

		// a shop not placed on the map and without a phone number
		server.exec("insert into sc_shops (sid, city_id, aid, catid, name, posttime) values (300, 1, 131, 5, '无位置小馆', '2014-03-08 10:00:00')");
		Intent row = listed(300);
		Info unplaced = Robolectric.buildActivity(Info.class, row).setup().get();
		// With no coordinates or phone, the two buttons only show a toast and start nothing.
		unplaced.findViewById(R.id.shop_address_bt).performClick();
		assertEquals("该商户还未标注位置", ShadowToast.getTextOfLatestToast());
		unplaced.findViewById(R.id.shop_telphone_bt).performClick();
		assertEquals("该商户还未填写联系电话", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unplaced).getNextStartedActivity());
	}

	@Test
	public void bottomMenuUploadsPictureWritesReviewEditsAndAddsFavouriteOnce() throws Exception {
		Util.Uid = 1;
		Info info = Robolectric.buildActivity(Info.class, listed(3)).setup().get();
		bottom(info, R.id.menu_bottom_bt1);
		ListView forms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview);
		forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(PhotoVideo.class.getName(), camera.getComponent().getClassName());
		// The camera screen is told to save under the app's Camera folder.
		assertEquals(Util.getAppPath() + "/Camera/", camera.getStringExtra("path"));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/belvitec/Camera/1.jpg"));
		Bundle b = started(info, AddPicture.class);
		assertEquals(3, b.getInt("sid"));
		// Type 0 marks an upload from the shop page's menu, with no album.
		assertEquals(0, b.getInt("type"));
		assertEquals(0, b.getInt("albumid"));
		assertEquals("/sdcard/belvitec/Camera/1.jpg", b.getString("file"));
		assertEquals("蜀香川菜馆", b.getString("title"));

		bottom(info, R.id.menu_bottom_bt2);
		assertEquals(3, started(info, AddReview.class).getInt("sid"));
		bottom(info, R.id.menu_bottom_bt3);
		assertEquals("蜀香川菜馆", started(info, Detaile.class).getString("name"));

		// The favourite click runs off the main thread; the popup is already shown, so its button
		// is clicked directly.
		offMainThread(() -> popup().getContentView().findViewById(R.id.menu_bottom_bt4).performClick());
		waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// A second favourite gives the already-favourited toast and leaves exactly one row on the
		// server.
		bottom(info, R.id.menu_bottom_bt4);
		waitUntil(() -> "您已经收藏过该商户".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("您已经收藏过该商户", ShadowToast.getTextOfLatestToast());
		assertEquals("1", server.one("select count(*) from sc_favorite where uid=1 and sid=3 and idtype='subject'"));
	}

	@Test
	public void aRatingThatIsNotANumberLeavesTheCachedDetailsShown() throws Exception {
		// The shop is cached before the rating breaks, so the page has the numeric rating 7 to
		// fall back on.
		Intent row = listed(5);
		server.exec("alter table sc_shops alter column avgsort set data type varchar(10)");
		server.exec("update sc_shops set avgsort='' where sid=5");
		try {
			Info info = Robolectric.buildActivity(Info.class, row).setup().get();
			// The unparsable server reply produces the format-error toast, and the cached price
			// and stars stay shown.
			waitUntil(() -> "服务器返回的数据格式不正确".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("150", text(info, R.id.shop_price));
			assertEquals(R.drawable.start_01, star(info.findViewById(R.id.shopinfo), R.id.shop_start4)); // the cached 7 of 10
		} finally {
			server.exec("update sc_shops set avgsort='7' where sid=5");
		}
	}

	@Test
	public void loggedOutUserIsSentToLoginByEveryMemberAction() throws Exception {
		Intent row = listed(1);
		Info info = Robolectric.buildActivity(Info.class, row).setup().get();
		info.findViewById(R.id.menu_share).performClick();
		started(info, Login.class);
		// Like the title button, each of the four bottom buttons opens login, and none of them
		// opens a dialog or writes a favourite.
		for (int id : new int[] { R.id.menu_bottom_bt1, R.id.menu_bottom_bt2, R.id.menu_bottom_bt3, R.id.menu_bottom_bt4 }) {
			bottom(info, id);
			started(info, Login.class);
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("0", server.one("select count(*) from sc_favorite"));

		// The details, reviews and environment screens also send a logged-out title-button press
		// to login, and the details screen never shows its submit bar.
		for (Class<? extends Activity> screen : new Class[] { Detaile.class, Review.class, HuanJing.class }) {
			Intent sub = new Intent(info, screen).putExtra("sid", 1).putExtra("name", "老城涮肉");
			Activity a = Robolectric.buildActivity(screen, sub).setup().get();
			a.findViewById(R.id.menu_share).performClick();
			started(a, Login.class);
			if (a instanceof Detaile) assertEquals(View.GONE, a.findViewById(R.id.shop_submit_ly).getVisibility());
		}
		assertNull(ShadowDialog.getLatestDialog());
	}
}
