package nortetia.android.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter over a list of string maps, one per row. Subclasses write getView.
 */
public abstract class SimpleAdapter extends BaseAdapter {
	protected List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/** The file each ImageView should show last, so that a late download does not land in a recycled row. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public SimpleAdapter(Context context) {
	}

	public void addObject(Map<String, String> map) {
		list.add(map);
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/** Removes the rows whose key holds value. */
	public void remove(String value, String key) {
		for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext();) {
			if (value.equals(it.next().get(key))) it.remove();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Map<String, String> getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/** Shows file in iv, downloading it from url on a worker thread first when it is not cached yet. */
	public void showImageAccordingAsyncTask(ImageView iv, String url, String file) {
		showImage(iv, url, file);
	}

	/**
	 * Shows file in iv; when the file is not there yet it is first downloaded from url (making
	 * its folders) on a worker thread. Call on the UI thread.
	 */
	static void showImage(final ImageView iv, final String url, final String file) {
		wanted.put(iv, file);
		if (new File(file).exists()) {
			iv.setImageURI(Uri.parse(file));
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				if (!download(url, file)) return;
				handler.post(new Runnable() {
					public void run() {
						if (file.equals(wanted.get(iv))) iv.setImageURI(Uri.parse(file));
					}
				});
			}
		}.start();
	}

	private static boolean download(String url, String file) {
		File dest = new File(file);
		dest.getParentFile().mkdirs();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w("SimpleAdapter", url + ": HTTP " + conn.getResponseCode());
					return false;
				}
				// Written beside the target and renamed, so a half-written file is never shown.
				File tmp = File.createTempFile(dest.getName(), ".part", dest.getParentFile());
				nortetia.java.util.Util.copy(conn.getInputStream(), new FileOutputStream(tmp));
				return tmp.renameTo(dest);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w("SimpleAdapter", url + ": " + e);
			return false;
		}
	}
}
