/*
 * Builds rows with the same logo, name, stars, price and juli fields as the shop adapters, but
 * inflates user_cfavorite_item and attaches no click listeners. A new layout is inflated on every
 * call. The logo comes from showImageAccordingAsyncTask when "url" is present, and from the "logo"
 * URI otherwise.
 */
package belvitec.mobile.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import belvitec.mobile.R;

import nortetia.android.ui.SimpleAdapter;

public class ShopAdapterNoClick extends SimpleAdapter {
	private Context context = null;
	public ShopAdapterNoClick(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * start1 to start5 hold drawable resource ids as decimal strings; Integer.parseInt throws on a
	 * missing or non-numeric value.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.user_cfavorite_item, null);
		ImageView logo = (ImageView)convertView.findViewById(R.id.home_item_img);
		// Only the presence of "url" is tested; the "file" value is handed over unchecked.
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(logo, map.get("url"), map.get("file"));
		} else {
			logo.setImageURI(Uri.parse(map.get("logo")));
		}
		
		((TextView)convertView.findViewById(R.id.home_item_name)).setText(map.get("name"));
		((ImageView)convertView.findViewById(R.id.home_item_start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView)convertView.findViewById(R.id.home_item_start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView)convertView.findViewById(R.id.home_item_start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView)convertView.findViewById(R.id.home_item_start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView)convertView.findViewById(R.id.home_item_start5)).setImageResource(Integer.parseInt(map.get("start5")));
		((TextView)convertView.findViewById(R.id.home_item_price)).setText(map.get("price"));
		((TextView)convertView.findViewById(R.id.home_item_juli)).setText(map.get("juli"));
		
		return convertView;
	}
}
