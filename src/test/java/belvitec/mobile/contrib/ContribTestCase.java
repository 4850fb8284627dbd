package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;

/** Steps the contribution tests share: typing, picking list rows, answering a screen opened for a result. */
abstract class ContribTestCase extends AppTestCase {
	/** The device's media store: files stay file URIs, and the gallery's pick is picked. */
	public static class Media extends ContentProvider {
		static String picked;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked });
			return c;
		}

		public boolean onCreate() {
			return true;
		}
		public String getType(Uri uri) {
			return null;
		}
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's media store; the gallery answers a pick with the picture file picked. */
	static void media(String picked) {
		Media.picked = picked;
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** Writes a picture file on the device. */
	static String write(String path, String content) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return path;
	}

	/** In PhotoVideo (opened by caller), the camera takes a picture; its file goes back to the caller. */
	static void takePhoto(Activity caller, String content) {
		answer(caller, nortetia.android.ui.PhotoVideo.class, p -> {
			IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			try {
				write(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), content);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			shadowOf(p).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		});
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The drawable resource an image view shows. */
	static int drawable(View v) {
		return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of a view and its children, comma separated. */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + ",";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** The texts of every row of a list or grid, one row a line. */
	static String rows(android.widget.AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return s.toString();
	}

	/** Taps the first row of the list that shows text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + text + " in " + rows(list));
	}

	/** Taps a row of the pop-up list dialog shown last. */
	static void tapDialogRow(String text) {
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(belvitec.mobile.R.id.pop_listview), text);
	}

	/** Opens the screen the caller started for a result, lets the user act there, and hands its result back. */
	static <T extends Activity> T answer(Activity caller, Class<T> screen, Consumer<T> user) {
		IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, next.intent).setup().get();
		user.accept(a);
		shadowOf(caller).callOnActivityResult(next.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}
}
