/*
 * Renders each entry of the inherited list of string maps as an album row with picture, name,
 * likes and comments, and makes the picture open AlbumInfo. The picture comes from the inherited
 * showImageAccordingAsyncTask when the entry has a "url" key, and from the local "thumb" URI
 * otherwise. A click copies seven keys of that row's map into the extras Bundle.
 */
package belvitec.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import belvitec.mobile.AlbumInfo;
import belvitec.mobile.R;

import nortetia.android.ui.SimpleAdapter;

public class AlbumAdapter extends SimpleAdapter {
	/**
	 * Kept so rows can be inflated and activities started from this adapter.
	 */
	private Context context = null;
	public AlbumAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * A fresh album_item layout is inflated on every call, so the convertView passed in is never
	 * reused.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.album_item, null);
		ImageView pic = (ImageView)convertView.findViewById(R.id.album_pic);
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(pic, map.get("url"), map.get("file"));
		} else {
			pic.setImageURI(Uri.parse(map.get("thumb")));
		}

		((TextView)convertView.findViewById(R.id.album_name)).setText(map.get("name"));
		((TextView)convertView.findViewById(R.id.album_like)).setText(map.get("likes"));
		((TextView)convertView.findViewById(R.id.album_review)).setText(map.get("comments"));
		
		// The listener captures the final map, so each picture opens AlbumInfo with its own row's
		// values; a key absent from the map is put into the Bundle as null.
		pic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(context,AlbumInfo.class);
				Bundle b = new Bundle();
				b.putString("sid", map.get("sid"));
				b.putString("albumid", map.get("albumid"));
				b.putString("name", map.get("name"));
				b.putString("thumb", map.get("thumb"));
				b.putString("title", map.get("title"));
				b.putString("likes", map.get("likes"));
				b.putString("num", map.get("num"));
				i.putExtras(b);
				context.startActivity(i);
			}
		});
				
		return convertView;
	}
}
