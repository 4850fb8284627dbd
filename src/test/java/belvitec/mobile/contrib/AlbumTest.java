/*
 * Tests a shop's dish screens: the Album grid, the AlbumInfo dish page with its popup bottom menu,
 * the AlbumPictures gallery, and, offline, the cached grid and SelectAlbum list. Each test opens a
 * screen with the extras its caller would pass, waits for server data to fill it, and checks the
 * intents it starts through next. Buttons that need a member open Login until Util.Uid is set to
 * 1, after which the same buttons proceed.
 */
package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import belvitec.mobile.AddPicture;
import belvitec.mobile.AddReview;
import belvitec.mobile.Album;
import belvitec.mobile.AlbumInfo;
import belvitec.mobile.AlbumPictures;
import belvitec.mobile.R;
import belvitec.mobile.SelectAlbum;
import belvitec.mobile.Util;
import belvitec.mobile.meishi.WoYaoTJ;
import belvitec.mobile.member.Login;
import nortetia.android.util.Sqlite3;

public class AlbumTest extends ContribTestCase {
	/**
	 * The application context used for every intent built in these tests.
	 */
	static final Context APP = RuntimeEnvironment.getApplication();

	static Album album(int sid, String name) {
		Bundle b = new Bundle();
		b.putInt("sid", sid);
		b.putString("name", name);
		return Robolectric.buildActivity(Album.class, new Intent(APP, Album.class).putExtras(b)).setup().get();
	}

	/**
	 * Pops one queued start, so successive calls check successive starts in order. If nothing was
	 * started, i is null and the test fails at getComponent.
	 */
	static Intent next(Activity a, Class<?> screen) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void shopsDishGridComesFromTheServerAndLeadsToTheDishAndToUpload() throws Exception {
		Album a = album(1, "老城涮肉");
		assertEquals("老城涮肉", text(a, R.id.shop_name));
		GridView grid = (GridView) a.findViewById(R.id.album_list);
		// The server returns two dishes, and each row joins the dish name with its like and review
		// labels and counts.
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("手切鲜羊肉,喜欢 ,12,点评 ,1,\n铜锅涮肚,喜欢 ,3,点评 ,0,\n", rows(grid));
		waitUntil(() -> new File(Util.getAppPath() + "/uploads/album/1_1.jpg").exists());

		// getView builds a fresh row for position 0. Clicking its picture starts the dish page
		// with sid, albumid, name, shop title, likes and num as string extras.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_pic).performClick();
		Bundle dish = next(a, AlbumInfo.class).getExtras();
		assertEquals("1|1|手切鲜羊肉|老城涮肉|12|2", String.join("|", dish.getString("sid"), dish.getString("albumid"), dish.getString("name"),
				dish.getString("title"), dish.getString("likes"), dish.getString("num")));

		// With no member id, the share button opens Login instead of the upload menu.
		a.findViewById(R.id.menu_share).performClick();
		next(a, Login.class);
		Util.Uid = 1;
		media(null);
		a.findViewById(R.id.menu_share).performClick();
		tapDialogRow("拍照上传");
		takePhoto(a, "camera picture");
		// The photo opens AddPicture with type 1, albumid 0 and an empty name, so the dish is
		// still chosen on the form.
		Bundle up = next(a, AddPicture.class).getExtras();
		assertEquals("1|0|1|", up.getInt("sid") + "|" + up.getInt("albumid") + "|" + up.getInt("type") + "|" + up.getString("name"));
		assertTrue(up.getString("file").startsWith(Util.getAppPath() + "/Camera/"));
		shadowOf(a).clearNextStartedActivities();
		// A gallery result whose Uri no provider answers starts no upload.
		shadowOf(a).callOnActivityResult(1238, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void dishPageShowsReviewsAndItsButtonsNeedALogin() throws Exception {
		Intent i = new Intent(APP, AlbumInfo.class).putExtra("sid", "3").putExtra("albumid", "5").putExtra("name", "水煮鱼")
				.putExtra("title", "蜀香川菜馆").putExtra("thumb", Util.getAppPath() + "/uploads/noimg.gif").putExtra("likes", "20").putExtra("num", "2");
		ActivityController<AlbumInfo> opening = Robolectric.buildActivity(AlbumInfo.class, i);
		offMainThread(opening::setup);
		AlbumInfo info = opening.get();
		assertEquals("蜀香川菜馆", text(info, R.id.shop_name));
		// The dish name is shown with the num extra in parentheses.
		assertEquals("水煮鱼(2)", text(info, R.id.album_name));
		ListView reviews = (ListView) info.findViewById(R.id.album_review);
		waitUntil(() -> reviews.getCount() == 1);
		assertEquals("demo,麻辣鲜香，鱼片嫩滑。,2014-03-11 12:00:00,\n", rows(reviews));
		waitUntil(() -> new File(Util.getAppPath() + "/uploads/face/1.jpg").exists());
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("喜欢 20", ((android.widget.TextView) menu.findViewById(R.id.menu_bottom_bt1t)).getText().toString());
		// Before login, each of the four menu buttons opens Login, and the server's like count
		// stays at 20.
		for (int bt : new int[] { R.id.menu_bottom_bt1, R.id.menu_bottom_bt2, R.id.menu_bottom_bt3, R.id.menu_bottom_bt4 }) {
			menu.findViewById(bt).performClick();
			next(info, Login.class);
		}
		assertEquals("20", server.one("select likes from sc_shop_dishes where albumid=5"));

		Util.Uid = 1;
		// The first like raises the label to 21 and switches the heart icon. A second press is
		// refused, and the server count stays at 21.
		offMainThread(() -> menu.findViewById(R.id.menu_bottom_bt1).performClick());
		waitUntil(() -> "喜欢成功".equals(toast()));
		assertEquals("喜欢 21", ((android.widget.TextView) menu.findViewById(R.id.menu_bottom_bt1t)).getText().toString());
		assertEquals(R.drawable.ico_xin02, drawable(menu.findViewById(R.id.menu_bottom_bt1i)));
		menu.findViewById(R.id.menu_bottom_bt1).performClick();
		waitUntil(() -> "您已经喜欢过了".equals(toast()));
		assertEquals("21", server.one("select likes from sc_shop_dishes where albumid=5"));

		menu.findViewById(R.id.menu_bottom_bt2).performClick();
		// The second button passes sid and albumid on as ints, although this page received them as
		// strings.
		Bundle tj = next(info, WoYaoTJ.class).getExtras();
		assertEquals("3|5|蜀香川菜馆|水煮鱼", tj.getInt("sid") + "|" + tj.getInt("albumid") + "|" + tj.getString("name") + "|" + tj.getString("title"));
		menu.findViewById(R.id.menu_bottom_bt3).performClick();
		assertEquals("蜀香川菜馆-水煮鱼", next(info, AddReview.class).getExtras().getString("name"));
		media(write(Util.getAppPath() + "/DCIM/g1.jpg", "gallery picture"));
		menu.findViewById(R.id.menu_bottom_bt4).performClick();
		tapDialogRow("从相册选择");
		shadowOf(info).getNextStartedActivityForResult();
		// The picked gallery item resolves to the written file's path, which AddPicture receives
		// with this dish's albumid and name and type 1.
		shadowOf(info).callOnActivityResult(1238, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bundle up = next(info, AddPicture.class).getExtras();
		assertEquals("5|水煮鱼|1|" + Util.getAppPath() + "/DCIM/g1.jpg", up.getInt("albumid") + "|" + up.getString("name") + "|" + up.getInt("type") + "|" + up.getString("file"));
		shadowOf(info).clearNextStartedActivities();
		shadowOf(info).callOnActivityResult(1238, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1"))); // no gallery answers
		assertNull(shadowOf(info).getNextStartedActivity());
		info.findViewById(R.id.menu_share).performClick();
		// With a member id set, the share menu offers four choices.
		assertEquals(4, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview)).getAdapter().getCount());
		// Tapping the dish picture opens the gallery with the same ids and names as string extras.
		info.findViewById(R.id.album_logo).performClick();
		Bundle pics = next(info, AlbumPictures.class).getExtras();
		assertEquals("3|5|蜀香川菜馆|水煮鱼", pics.getString("sid") + "|" + pics.getString("albumid") + "|" + pics.getString("name") + "|" + pics.getString("title"));
	}

	@Test
	public void dishPicturesShowInAZoomableGalleryAndTheShownOneIsShared() throws Exception {
		Intent i = new Intent(APP, AlbumPictures.class).putExtra("sid", "3").putExtra("albumid", "5").putExtra("name", "蜀香川菜馆").putExtra("title", "水煮鱼");
		AlbumPictures pics = Robolectric.buildActivity(AlbumPictures.class, i).setup().get();
		Gallery gallery = (Gallery) pics.findViewById(R.id.pics);
		waitUntil(() -> gallery.getAdapter().getCount() == 2);
		// Gallery items are maps whose file entry is a local path under the app directory, and the
		// first item is 5_2.jpg.
		assertEquals(Util.getAppPath() + "/uploads/album/5_2.jpg", ((java.util.Map<?, ?>) gallery.getAdapter().getItem(0)).get("file"));
		waitUntil(() -> new File(Util.getAppPath() + "/uploads/album/5_2.jpg").exists());

		waitUntil(() -> gallery.getSelectedView() != null && ((ImageView) gallery.getSelectedView().findViewById(R.id.img)).getDrawable() != null);
		ImageView pic = (ImageView) gallery.getSelectedView().findViewById(R.id.img);
		long t = SystemClock.uptimeMillis();
		// A drag from (10,10) to (40,30) must move the image matrix by 30 on x, the drag's
		// horizontal distance.
		pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
		float[] m = new float[9];
		pic.getImageMatrix().getValues(m);
		assertEquals(30f, m[Matrix.MTRANS_X], 0.01);

		Util.Uid = 1;
		pics.findViewById(R.id.menu_share).performClick();
		// Once a picture is shown, share opens the four-choice dialog.
		assertEquals(4, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview)).getAdapter().getCount());
	}

	@Test
	public void sharingBeforeAnyPictureHasArrivedDoesNothing() throws Exception {
		Util.Uid = 1;
		Intent i = new Intent(APP, AlbumPictures.class).putExtra("sid", "3").putExtra("albumid", "5").putExtra("name", "蜀香川菜馆").putExtra("title", "水煮鱼");
		// Between server.hold and server.open no picture arrives, so share must show no dialog.
		// open runs in finally so that a failed assertion does not leave the server held.
		server.hold();
		try {
			AlbumPictures pics = Robolectric.buildActivity(AlbumPictures.class, i).setup().get();
			pics.findViewById(R.id.menu_share).performClick();
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			server.open();
		}
	}

	@Test
	public void offlineTheDishGridAndDishNamesComeFromTheCache() throws Exception {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// The local tables are filled directly with the shop and its two dishes before any screen
		// opens.
		db.exec("insert into sc_shops (sid,name) values (3,'蜀香川菜馆')");
		db.exec("insert into sc_shop_dishes (albumid,sid,name,thumb,likes,comments,num,posttime) values "
				+ "(5,3,'水煮鱼','uploads/album/5_1.jpg',20,1,2,'2014-03-12 10:00:00'),(6,3,'宫保鸡丁','uploads/album/6_1.jpg',6,0,1,'2014-03-03 10:00:00')");
		db.close();
		// With no active network, the grid and the name list are already filled on setup, with no
		// wait, from the rows inserted above.
		shadowOf((ConnectivityManager) APP.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Album a = album(3, "蜀香川菜馆");
		GridView grid = (GridView) a.findViewById(R.id.album_list);
		assertEquals("水煮鱼,喜欢 ,20,点评 ,1,\n宫保鸡丁,喜欢 ,6,点评 ,0,\n", rows(grid));
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_pic).performClick();
		assertEquals("蜀香川菜馆", next(a, AlbumInfo.class).getExtras().getString("title"));

		Bundle b = new Bundle();
		b.putInt("sid", 3);
		SelectAlbum pick = Robolectric.buildActivity(SelectAlbum.class, new Intent(APP, SelectAlbum.class).putExtras(b)).setup().get();
		ListView names = (ListView) pick.findViewById(R.id.shop_review);
		assertEquals("水煮鱼,\n宫保鸡丁,\n", rows(names));
		tapRow(names, "宫保鸡丁");
		// Tapping a name returns its albumid: 6 for the second cached dish.
		assertEquals(6, shadowOf(pick).getResultIntent().getIntExtra("albumid", 0));
	}
}
