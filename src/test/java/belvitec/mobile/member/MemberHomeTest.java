/*
 * Robolectric tests of the member Home screen as the owner's page and as a friend's page, plus
 * changing the face from the camera or the gallery. open builds Home with or without the uid and
 * name extras and waits until the name field is filled, which marks the profile as loaded. text
 * and clicked read a TextView or click a view and return the Intent it started. The Gallery
 * provider, registered under the authority media, answers a picked image Uri with a file path
 * under the app directory. pick taps the face, chooses an item of the dialog and returns the
 * activity-for-result it started.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.ui.PhotoVideo;
import stubserver.StubServer;

public class MemberHomeTest extends AppTestCase {

	/** Opens the member home: with no extras as the tab bars do, or with uid and name as Friends does. */
	static Home open(int uid, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class);
		// Any uid of 0 or below opens the logged-in member's own page.
		if (uid > 0)
			intent.putExtra("uid", uid).putExtra("name", name);
		final Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		// The profile arrives asynchronously. Until it does, the name field is empty.
		waitUntil(() -> text(home, R.id.name).length() > 0);
		return home;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity consumes the Intent, so each call returns only what this click
		// started, or null.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void ownPageShowsCountsOpensEachLinkWithUidAndLogsOut() throws Exception {
		Util.Uid = 1;
		// Two messages to uid 1, one from uid 0, and one favourite. The page shows 2 and 1 for
		// them.
		server.exec("insert into sc_message (fromuid, touid, content, posttime) values (2, 1, '你好', ?), (0, 1, '欢迎', ?)",
				StubServer.now(), StubServer.now());
		server.exec("insert into sc_favorite (uid, sid, posttime) values (1, 3, ?)", StubServer.now());
		Home home = open(0, null);
		assertEquals("我的主页", text(home, R.id.menu_title));
		assertEquals("demo", text(home, R.id.name));
		assertEquals("男", text(home, R.id.sex));
		assertEquals("120", text(home, R.id.point));
		assertEquals("2", text(home, R.id.mail));
		// The review and picture counts are read from the server, so the seed can change without
		// breaking these lines.
		assertEquals(server.one("select count(*) from sc_reviews where uid=1"), text(home, R.id.review_t));
		assertEquals(server.one("select count(*) from sc_pictures where uid=1"), text(home, R.id.pics_t));
		assertEquals("1", text(home, R.id.favo_t));
		// Follow and send are hidden on the owner's own page.
		assertEquals(View.GONE, home.findViewById(R.id.guanzhu).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.send).getVisibility());
		assertEquals("demo@example.com", Util.userinfo.get("email"));

		// links and screens are parallel arrays: links[i] must start screens[i] carrying uid 1.
		// Add or remove entries in pairs.
		int[] links = { R.id.info, R.id.bind, R.id.friend, R.id.shops, R.id.favo, R.id.review, R.id.pics, R.id.mail, R.id.pass };
		Class<?>[] screens = { Info.class, Bind.class, Friends.class, Shops.class, Favorit.class, Review.class, Photo.class,
				Message.class, ChangePass.class };
		for (int i = 0; i < links.length; i++) {
			Intent next = clicked(home, links[i]);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(1, next.getExtras().getInt("uid"));
		}

		// Submit logs out: it resets Uid to 0, empties userinfo and closes Home.
		home.findViewById(R.id.submit).performClick();
		assertEquals(0, Util.Uid);
		assertTrue(Util.userinfo.isEmpty());
		assertTrue(home.isFinishing());
	}

	@Test
	public void friendsPageHidesOwnControlsAndOffersFollowAndMessage() throws Exception {
		Util.Uid = 1;
		// Cleared first, so the final check shows that a friend's page leaves userinfo unfilled.
		Util.userinfo.clear();
		final Home home = open(2, "friend");
		assertEquals("好友主页", text(home, R.id.menu_title));
		assertEquals("女", text(home, R.id.sex));
		// The labels follow the friend's sex: uid 2 is female, hence 她.
		assertEquals("她添加的商户", text(home, R.id.shops));
		for (int id : new int[] { R.id.mail, R.id.modify_face, R.id.bind_layout1, R.id.bind_layout2, R.id.bind_layout3, R.id.submit })
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.guanzhu).getVisibility());
		assertNull(Util.userinfo.get("username"));

		home.findViewById(R.id.guanzhu).performClick();
		// The progress toast appears at once on click. The outcome toast comes later and is
		// awaited.
		assertEquals("正在提交数据，请稍后...", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// A second follow is refused, and sc_follow keeps a single row.
		home.findViewById(R.id.guanzhu).performClick();
		waitUntil(() -> "您已经关注过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", server.one("select count(*) from sc_follow where muid=1 and fuid=2"));

		// Send opens Write addressed to the friend by uid and name.
		Intent write = clicked(home, R.id.send);
		assertEquals(Write.class.getName(), write.getComponent().getClassName());
		assertEquals(2, write.getExtras().getInt("uid"));
		assertEquals("friend", write.getStringExtra("name"));
	}

	/** The gallery: answers the path of the picture a content Uri names (its last segment is the file name). */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { Util.getAppPath() + "/Gallery/" + uri.getLastPathSegment() });
			return c;
		}
		/**
		 * Every Uri is typed as a JPEG.
		 */
		public String getType(Uri uri) {
			return "image/jpeg";
		}
		/**
		 * The write operations change nothing: insert gives null, delete and update give 0.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Taps the face, picks an item of the "修改头像" dialog and returns the request it starts. */
	static ShadowActivity.IntentForResult pick(Home home, int item) {
		home.findViewById(R.id.face).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview);
		// The view is null and the id equals the position. Item 0 is the camera and item 1 the
		// gallery.
		list.performItemClick(null, item, item);
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/**
	 * Writes content to path, creating missing directories, and returns the same bytes for
	 * comparison with the uploaded file.
	 */
	static byte[] picture(String path, String content) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		return content.getBytes();
	}

	@Test
	public void faceFromCameraOrGalleryIsUploadedAndShownNextTime() throws Exception {
		Util.Uid = 1;
		final Home home = open(0, null);
		// The camera choice starts PhotoVideo with request code 1237.
		ShadowActivity.IntentForResult camera = pick(home, 0);
		assertEquals(PhotoVideo.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(1237, camera.requestCode);
		// a camera that hands back no file: nothing to upload
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// The shot is written into the directory the request passed in its path extra.
		String photo = camera.intent.getStringExtra("path") + "shot.jpg";
		byte[] shot = picture(photo, "camera picture");
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("file", photo));
		// The toast marks a finished upload. The server then names the stored face file in
		// sc_members.
		waitUntil(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
		String face = server.one("select face from sc_members where uid=1");
		assertArrayEquals(shot, Files.readAllBytes(server.file(face).toPath()));

		Robolectric.setupContentProvider(Gallery.class, "media");
		ShadowActivity.IntentForResult gallery = pick(home, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(1238, gallery.requestCode);
		byte[] pic = picture(Util.getAppPath() + "/Gallery/7.jpg", "gallery picture");
		// Without the reset, the earlier 头像已更新 toast would end the next wait at once.
		ShadowToast.reset();
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7.jpg")));
		waitUntil(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
		final String newFace = server.one("select face from sc_members where uid=1");
		// The gallery upload is stored under a new name, not over the camera face.
		assertNotEquals(face, newFace);
		assertArrayEquals(pic, Files.readAllBytes(server.file(newFace).toPath()));

		// Reopening Home fetches the current face into the app directory under its server path,
		// and the bytes must match the gallery picture.
		final Home again = open(0, null);
		final File shown = new File(Util.getAppPath(), newFace);
		waitUntil(() -> shown.exists());
		assertArrayEquals(pic, Files.readAllBytes(shown.toPath()));
	}
}
