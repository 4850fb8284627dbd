/*
 * Tests scanning from the More tab. The scan entry starts zxing's CaptureActivity for a result.
 * The test fires the preview surface's creation by hand so the camera starts, then feeds preview
 * frames through the shadow camera. A frame of zero bytes keeps the scanner open. A frame holding
 * a QR code from qrFrame ends the scan, releases the camera, plays the beep and returns the text,
 * which Home shows as a toast once the result is handed back.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;

public class ScanTest extends AppTestCase {

	/** An NV21 camera frame, white, with the QR code of text in its middle. */
	static byte[] qrFrame(String text, int w, int h) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// An NV21 frame holds a full-size luminance plane followed by a half-size chroma plane, so
		// it needs w*h*3/2 bytes; 640x480, for example, gives 460800. Only the luminance plane is
		// drawn into, and 255 makes the background white.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Centres the code in the frame: a 240-wide code in a 640x480 frame gives left = 200 and
		// top = 120.
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(top + y) * w + left + x] = 0;
		return frame;
	}

	@Test
	public void aFrameHoldingAQrCodeBeepsAndItsTextShowsOnTheMoreTab() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports a 150 ms duration, so the beep player can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// Records each player's shadow, so the last player created can be checked as the beep.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.scan).performClick();
		IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		assertNotNull(capture.findViewById(R.id.zxing_viewfinder));
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(capture.findViewById(R.id.zxing_preview))).getFakeSurfaceHolder();
		// The callbacks are copied before the loop, so a callback that changes the holder's list
		// cannot disturb it; surfaceCreated is what leads the activity to start the camera
		// preview.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// The activity's camera field is read by reflection so its shadow can be driven.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		String text = "http://www.food-portal.example/item/shops-id-3.html";
		shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
		assertTrue(capture.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		ShadowMediaPlayer beep = players.get(players.size() - 1);
		assertEquals(R.raw.beep, beep.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());

		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The result is delivered to Home here, and Home shows the scanned text as a toast.
		shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
