package com.google.zxing.client;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import belvitec.mobile.R;

/**
 * Scanner screen. The camera preview runs in the SurfaceView zxing_preview; every preview frame
 * goes to onPreviewFrame, which decodes it. The first code found is returned to the caller as the
 * String extra "text" with RESULT_OK, after a beep.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";
	private Camera camera;
	private boolean hasSurface = false;
	private boolean done = false;
	// Preview size used when the frame's camera cannot report its own.
	private int previewWidth = 640;
	private int previewHeight = 480;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zxing);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.zxing_preview)).getHolder();
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			if (camera == null) {
				finish();
				return;
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "camera", e);
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Decodes one NV21 frame; a frame without a code is skipped and scanning goes on. */
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (done || data == null)
			return;
		int width = previewWidth;
		int height = previewHeight;
		try {
			Camera.Size size = cam.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
		} catch (RuntimeException e) {
			// no camera or released: keep the stored size
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// NotFoundException (no code in the frame), or a damaged read: wait for the next frame
			return;
		} finally {
			reader.reset();
		}
		done = true;
		closeCamera();
		beep();
		Intent intent = new Intent();
		intent.putExtra("text", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void beep() {
		try {
			MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
			if (player == null)
				return;
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			Log.w(TAG, "beep", e);
		}
	}
}
