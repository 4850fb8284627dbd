package nortetia.android.ui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Takes a photo with the system camera into the folder given as extra "path" and returns its
 * path in extra "file".
 */
public class PhotoVideo extends Activity {
	private String file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Recreated while the camera was open: its result is still to come.
			file = savedInstanceState.getString("file");
			return;
		}
		File folder = new File(getIntent().getExtras().getString("path"));
		folder.mkdirs();
		file = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg").getPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(file)));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("file", file);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android may create the empty file when the camera is asked, so a photo is a non-empty file.
		if (resultCode == RESULT_OK && new File(file).length() > 0) {
			setResult(RESULT_OK, new Intent().putExtra("file", file));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
