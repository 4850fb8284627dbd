/*
 * Builds shop_item rows from the inherited maps (logo, name, stars, price, juli) and wires three
 * actions on each row. The logo opens Info with the shop's data, home_item_bt1 opens BaiDuMap at
 * the shop's coordinates, and home_item_bt2 opens the dialer with its phone number. Each listener
 * captures the row's final map, so it acts on that row's entry. Coordinates below 1 or an empty
 * phone number show a message box instead of starting an activity.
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

import belvitec.mobile.R;
import belvitec.mobile.shop.Info;
import belvitec.mobile.ui.BaiDuMap;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;

public class ShopAdapter extends SimpleAdapter {
	private Context context = null;
	public ShopAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * start1 to start5 hold drawable resource ids as decimal strings; Integer.parseInt throws on a
	 * missing or non-numeric value.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.shop_item, null);
		ImageView logo = (ImageView)convertView.findViewById(R.id.home_item_img);
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(logo, map.get("url"), map.get("file"));
		} else {
			logo.setImageURI(Uri.parse(map.get("logo")));
		}
		
		logo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(context,Info.class);
				Bundle b = new Bundle();
				// "sid" goes out as an int, so it must be a decimal string; lat, lng and the other
				// values are passed on as unparsed strings.
				b.putInt("sid", Integer.parseInt(map.get("sid")));
				b.putString("name", map.get("name"));
				b.putString("logo", map.get("logo"));
				b.putString("lat", map.get("lat"));
				b.putString("lng", map.get("lng"));
				b.putString("tel", map.get("tel"));
				i.putExtras(b);
				context.startActivity(i);
			}
		});
		
		((TextView)convertView.findViewById(R.id.home_item_name)).setText(map.get("name"));
		((ImageView)convertView.findViewById(R.id.home_item_start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView)convertView.findViewById(R.id.home_item_start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView)convertView.findViewById(R.id.home_item_start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView)convertView.findViewById(R.id.home_item_start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView)convertView.findViewById(R.id.home_item_start5)).setImageResource(Integer.parseInt(map.get("start5")));
		((TextView)convertView.findViewById(R.id.home_item_price)).setText(map.get("price"));
		((TextView)convertView.findViewById(R.id.home_item_juli)).setText(map.get("juli"));
		
		convertView.findViewById(R.id.home_item_bt1).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Both values must parse as doubles. Either one below 1 counts as unset: "0" and
				// "0" give 0.0, so the message box appears, while 39.9 and 116.4 pass and are sent
				// as doubles.
				double lat = Double.parseDouble(map.get("lat"));
				double lng = Double.parseDouble(map.get("lng"));
				
				if (lat < 1 || lng < 1) {
					Dialog.messageBox(context, "该商户还未标注位置");
				} else {
					Intent i = new Intent(context, BaiDuMap.class);
					Bundle b = new Bundle();
					b.putDouble("lat", lat);
					b.putDouble("lng", lng);
					i.putExtras(b);
					context.startActivity(i);
				}
			}
		});
		
		convertView.findViewById(R.id.home_item_bt2).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// An empty "tel" shows a message box. ACTION_DIAL only opens the dialer with the
				// number filled in and places no call.
				if (map.get("tel").equals("")) {
					Dialog.messageBox(context, "该商户还未填写联系电话");
				} else {
					Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + map.get("tel")));
					context.startActivity(i);
				}
			}
		});
				
		return convertView;
	}
}
