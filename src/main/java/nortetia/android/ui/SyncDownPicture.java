package nortetia.android.ui;

import java.io.File;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows a cached picture, or a placeholder while the picture is downloaded.
 */
public class SyncDownPicture {
	/** Shows file in iv if it exists; otherwise shows placeholder, downloads url to file and then shows it. */
	public void task(ImageView iv, String url, String file, String placeholder) {
		if (!new File(file).exists()) iv.setImageURI(Uri.parse(placeholder));
		SimpleAdapter.showImage(iv, url, file);
	}
}
