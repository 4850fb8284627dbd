/*
 * Tests the version check against the single server_version row. A higher vercode offers an update
 * in a dialog. Accepting it downloads the package to external storage while a notification shows,
 * and the installer is opened only when the archive's signatures match those of the installed app.
 * Before each test, external storage is mounted and any leftover apk is deleted. After each test,
 * seedVersion restores the version row, because the tests change or delete it.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Splash;

public class VersionTest extends AppTestCase {
	/**
	 * Target of the download; it is compared with the server's file and deleted before each test.
	 */
	File apk = new File(Environment.getExternalStorageDirectory(), "belvitec.apk");

	@Before
	public void mounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk.delete();
	}

	@After
	public void seedVersion() throws Exception {
		// Resets the table to one row with version code 1, which the equal-version test expects to
		// count as the current version.
		server.exec("delete from server_version");
		server.exec("insert into server_version values ('belvitec.mobile', '1', '1.0', 'belvitec', 'http://www.food-portal.example/uploads/apk/belvitec.apk')");
	}

	static AlertDialog waitForDialog() throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionDownloadsThePackageAndOpensTheInstaller() throws Exception {
		// Code 2 is higher than the seeded 1, so an update is offered.
		server.exec("update server_version set vercode='2', vername='1.1'");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The same signature is set on the installed package and on the downloaded archive's info,
		// so the installer is opened. The splash test sets neither, and no installer starts there.
		Signature sig = new Signature("0102030405");
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[] { sig };
		PackageInfo archive = new PackageInfo();
		archive.packageName = home.getPackageName();
		archive.signatures = new Signature[] { sig };
		shadowOf(home.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

		home.findViewById(R.id.version).performClick();
		AlertDialog dialog = waitForDialog();
		assertEquals("belvitec1.1版本发布了。\r\n是否立即升级到最新版？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// one task at a time: the click shows the notification before a fast download's end removes it
		for (int i = 0; i < 20 && shadowOf(nm).getNotification("nortetia.android.down", 0) == null; i++)
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		assertEquals(R.layout.notify_content, shadowOf(nm).getNotification("nortetia.android.down", 0).contentView.getLayoutId());

		// The install intent is started once the download ends, so the test waits for it.
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The downloaded file must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(server.file("uploads/apk/belvitec.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// The download notification is removed once the download ends.
		assertNull(shadowOf(nm).getNotification("nortetia.android.down", 0));
	}

	@Test
	public void equalVersionIsLatestAndAFailedRequestIsReported() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// With the seeded equal version code, the answer is a toast saying the app is already up
		// to date.
		offMainThread(() -> home.findViewById(R.id.version).performClick());
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前系统已是最新版本", ShadowToast.getTextOfLatestToast());
		// The splash screen also runs the version check, and with equal codes it shows no dialog;
		// the idle gives the check time to finish.
		Robolectric.buildActivity(Splash.class).setup();
		idle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With no version row the request fails, and the failure toast appears.
		server.exec("delete from server_version");
		home.findViewById(R.id.version).performClick();
		waitUntil(() -> "获取远程版本信息失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void splashOffersTheUpdateButAPackageNotSignedAsThisAppIsNotInstalled() throws Exception {
		server.exec("update server_version set vercode='2', vername='1.1'");
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for a non-empty file and then idling lets the download finish; with no
		// signatures set, no activity is started.
		waitUntil(() -> apk.length() > 0);
		idle(500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
