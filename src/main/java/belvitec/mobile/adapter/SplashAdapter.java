/*
 * Builds one full-screen splash page per row map, showing the image whose URI is in "src". A row
 * whose "end" value is "1" also shows a button that opens Home and finishes the hosting activity.
 * Every call inflates a fresh view and ignores convertView.
 */
package belvitec.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.shop.Home;

import nortetia.android.ui.SimpleAdapter;

public class SplashAdapter extends SimpleAdapter {
	private Context context;
	
	public SplashAdapter(Context m) {
		super(m);
		context=m;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String,String> map=list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.splash_adapter, null);
		ImageView image=(ImageView)view.findViewById(R.id.splash_img);
		image.setImageURI(Uri.parse(map.get("src")));
		// equals is called on the "end" value, so every row map needs that key or getView throws
		// NullPointerException.
		if(map.get("end").equals("1")){
			View bt=view.findViewById(R.id.splash_bt);
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(context, Home.class));
					((Activity)context).finish();
				}
			});
		}
		return view;
	}

}
