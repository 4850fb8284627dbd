/*
 * Builds list rows from the inherited maps: a logo, an ico marker, five star images and the title,
 * name and juli texts. The logo is loaded through showImageAccordingAsyncTask when "url" is
 * present, and taken from the "logo" URI otherwise. Each call inflates a new meishi_list_item
 * layout.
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

public class MeiShiListAdapter extends SimpleAdapter {
	private Context context = null;
	public MeiShiListAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * start1 to start5 hold drawable resource ids as decimal strings; Integer.parseInt throws
	 * NumberFormatException on a missing or non-numeric value.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.meishi_list_item, null);
		ImageView logo = (ImageView)convertView.findViewById(R.id.logo);
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(logo, map.get("url"), map.get("file"));
		} else {
			logo.setImageURI(Uri.parse(map.get("logo")));
		}
		
		// The icon shows only when "tj_des" exists and equals "1"; a missing key or any other
		// value, such as "0", sets GONE so it takes no space.
		if (map.containsKey("tj_des") && map.get("tj_des").equals("1")) {
			convertView.findViewById(R.id.ico).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.ico).setVisibility(View.GONE);
		}

		((ImageView)convertView.findViewById(R.id.home_item_start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView)convertView.findViewById(R.id.home_item_start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView)convertView.findViewById(R.id.home_item_start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView)convertView.findViewById(R.id.home_item_start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView)convertView.findViewById(R.id.home_item_start5)).setImageResource(Integer.parseInt(map.get("start5")));
		
		((TextView)convertView.findViewById(R.id.title)).setText(map.get("title"));
		((TextView)convertView.findViewById(R.id.name)).setText(map.get("name"));
		((TextView)convertView.findViewById(R.id.juli)).setText(map.get("juli"));
		
		return convertView;
	}
}
