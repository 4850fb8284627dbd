/*
 * Fills a review row from the inherited maps: user picture, user name, five star images, price,
 * the sort1 to sort3 texts, review text and time. It reuses convertView and keeps the picture's
 * ImageView as the view tag, while the text and star views are looked up on every call. Before the
 * picture is loaded, missing ancestor directories of the "file" path are created. The picture
 * comes from "url" through showImageAccordingAsyncTask, or from the "face" URI.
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

public class ReviewAdapter extends SimpleAdapter {
	private Context context = null;
	public ReviewAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * start1 to start5 hold drawable resource ids as decimal strings; Integer.parseInt throws on a
	 * missing or non-numeric value.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(i);
		ImageView pic = null;
		
		// A recycled row must have been inflated here, since its tag is cast straight to
		// ImageView.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.review_item, null);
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

		((ImageView)convertView.findViewById(R.id.review_start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView)convertView.findViewById(R.id.review_start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView)convertView.findViewById(R.id.review_start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView)convertView.findViewById(R.id.review_start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView)convertView.findViewById(R.id.review_start5)).setImageResource(Integer.parseInt(map.get("start5")));
		
		((TextView)convertView.findViewById(R.id.review_price)).setText(map.get("price"));
		((TextView)convertView.findViewById(R.id.review_kouwei)).setText(map.get("sort1"));
		((TextView)convertView.findViewById(R.id.review_huanji)).setText(map.get("sort2"));
		((TextView)convertView.findViewById(R.id.review_fuwu)).setText(map.get("sort3"));
		((TextView)convertView.findViewById(R.id.review_info)).setText(map.get("info"));
		((TextView)convertView.findViewById(R.id.review_time)).setText(map.get("time"));
		
		return convertView;
	}
}
