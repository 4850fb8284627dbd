/*
 * Fills review rows with the user's picture, user name, review text and time from the inherited
 * list of maps. It reuses convertView and keeps the picture's ImageView as the view tag, so a
 * recycled row skips that lookup. Before the picture is loaded, missing ancestor directories of
 * the "file" path are created. The picture then comes from "url" through
 * showImageAccordingAsyncTask, or from the "face" URI.
 */
package belvitec.mobile.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import belvitec.mobile.R;

import nortetia.android.ui.SimpleAdapter;

public class AlbumReviewAdapter extends SimpleAdapter {
	private Context context = null;
	public AlbumReviewAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	public View getView(int i, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(i);
		ImageView pic = null;
		
		// The tag holds only the ImageView; the text views are looked up again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.album_review_item, null);
			pic = (ImageView)convertView.findViewById(R.id.user_logo);
			convertView.setTag(pic);
		} else {
			pic = (ImageView)convertView.getTag();
		}
		// make sure the parent directories of the cache file exist
		File fp = new File(map.get("file"));
		// Each level is reached by chaining getParentFile, so "file" must lie at least four
		// directories deep, or a null parent is dereferenced.
		if (!fp.getParentFile().exists()) fp.getParentFile().mkdir();
		if (!fp.getParentFile().getParentFile().exists()) fp.getParentFile().getParentFile().mkdir();
		if (!fp.getParentFile().getParentFile().getParentFile().exists()) fp.getParentFile().getParentFile().getParentFile().mkdir();
		if (!fp.getParentFile().getParentFile().getParentFile().getParentFile().exists()) fp.getParentFile().getParentFile().getParentFile().getParentFile().mkdir();
		
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(pic, map.get("url"), map.get("file"));
		} else {
			pic.setImageURI(Uri.parse(map.get("face")));
		}

		((TextView)convertView.findViewById(R.id.user_name)).setText(map.get("username"));
		((TextView)convertView.findViewById(R.id.review_info)).setText(map.get("info"));
		((TextView)convertView.findViewById(R.id.review_time)).setText(map.get("time"));
		
		return convertView;
	}
}
