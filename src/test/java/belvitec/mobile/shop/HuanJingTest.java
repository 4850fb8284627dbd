/*
 * Tests the environment-pictures screen reached from a shop page. The test waits for the shop's
 * one environment picture to download, then drives drag and pinch gestures through synthetic touch
 * events built by touch() and reads the resulting image matrix with values(). It then follows the
 * share menu's camera and gallery entries towards the picture upload screen.
 */
package belvitec.mobile.shop;

import static belvitec.mobile.shop.ShopInfoTest.listed;
import static belvitec.mobile.shop.ShopInfoTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import belvitec.mobile.AddPicture;
import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.ui.PhotoVideo;

public class HuanJingTest extends AppTestCase {

	/**
	 * xy holds x,y pairs, one per pointer, so n is half its length and an odd last value is
	 * dropped; pointer ids run from 0 to n-1, and the down time and event time are both the
	 * current uptime.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// The trailing arguments give no meta or button state, a precision of 1 on both axes, and
		// zero for device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static float[] values(ImageView iv) {
		float[] v = new float[9];
		iv.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void showsEnvironmentPicturesWithDragAndZoomAndUploadsOne() throws Exception {
		// A logged-in member is needed for the share menu to offer picture sources instead of
		// sending the user to login.
		Util.Uid = 1;
		Info info = Robolectric.buildActivity(Info.class, listed(1)).setup().get();
		info.findViewById(R.id.shop_pic).performClick();
		HuanJing hj = Robolectric.buildActivity(HuanJing.class, shadowOf(info).getNextStartedActivity()).setup().get();
		final Gallery gallery = (Gallery) hj.findViewById(R.id.shop_hj);
		waitUntil(() -> gallery.getAdapter().getCount() == 1); // its environment picture, not its dish pictures
		waitUntil(() -> gallery.getChildCount() == 1);
		final ImageView pic = (ImageView) gallery.getChildAt(0).findViewById(R.id.img);
		// Gestures are applied only once the downloaded bitmap is set on the view.
		waitUntil(() -> new File(Util.getAppPath(), "uploads/shop/1_env1.jpg").length() > 0 && pic.getDrawable() != null);

		// One finger moving from (10, 10) to (60, 40) shifts the image by (50, 30), which is read
		// back from the matrix's translation entries.
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 40));
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 40));
		assertEquals(50, values(pic)[Matrix.MTRANS_X], 0.01);
		assertEquals(30, values(pic)[Matrix.MTRANS_Y], 0.01);
		// A second finger goes down at (200, 100), 100 px from the first, with its pointer index
		// packed into the action bits. Moving the fingers to x 50 and x 250 doubles the gap to
		// 200, so the scale becomes 2.
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		pic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		assertEquals(2, values(pic)[Matrix.MSCALE_X], 0.01);

		hj.findViewById(R.id.menu_share).performClick();
		ListView forms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview);
		// Entry 0 of the picture source dialog is the camera; its result carries the photo path in
		// the "file" extra.
		forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
		Intent camera = shadowOf(hj).getNextStartedActivity();
		assertEquals(PhotoVideo.class.getName(), camera.getComponent().getClassName());
		assertNotNull(camera.getStringExtra("path"));
		shadowOf(hj).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/belvitec/Camera/2.jpg"));
		Bundle b = started(hj, AddPicture.class);
		assertEquals(1, b.getInt("sid"));
		// From this screen the upload is typed 2, whereas the shop page's own upload menu sends
		// type 0.
		assertEquals(2, b.getInt("type"));
		assertEquals(0, b.getInt("albumid"));
		assertEquals("/sdcard/belvitec/Camera/2.jpg", b.getString("file"));
		assertEquals("老城涮肉", b.getString("title"));
	}

	@Test
	public void aGalleryPickWithoutAFilePathOpensNothing() throws Exception {
		Util.Uid = 1;
		Intent page = new Intent(RuntimeEnvironment.getApplication(), HuanJing.class).putExtra("sid", 1).putExtra("name", "老城涮肉");
		HuanJing hj = Robolectric.buildActivity(HuanJing.class, page).setup().get();
		hj.findViewById(R.id.menu_share).performClick();
		ListView forms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_listview);
		forms.performItemClick(forms.getAdapter().getView(1, null, forms), 1, 1);
		Intent pick = shadowOf(hj).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A gallery result that has only a content URI and no "file" extra starts no upload
		// screen.
		shadowOf(hj).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
		assertNull(shadowOf(hj).getNextStartedActivity());
	}
}
