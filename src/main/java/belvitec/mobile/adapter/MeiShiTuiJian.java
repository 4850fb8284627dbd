/*
 * Builds rows from the inherited maps with a logo, five star images, the title, shop name and
 * tj_des text, plus four dot images of which the entry's "index" picks one to switch to
 * ico_dian02. The logo comes from showImageAccordingAsyncTask when "url" is present, and from the
 * "logo" URI otherwise. Each call inflates a new meishi_tuijian_item layout.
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

public class MeiShiTuiJian extends SimpleAdapter {
	private Context context = null;
	public MeiShiTuiJian(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * start1 to start5 hold drawable resource ids as decimal strings, parsed with
	 * Integer.parseInt.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.meishi_tuijian_item, null);
		ImageView logo = (ImageView)convertView.findViewById(R.id.logo);
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(logo, map.get("url"), map.get("file"));
		} else {
			logo.setImageURI(Uri.parse(map.get("logo")));
		}

		((ImageView)convertView.findViewById(R.id.review_start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView)convertView.findViewById(R.id.review_start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView)convertView.findViewById(R.id.review_start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView)convertView.findViewById(R.id.review_start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView)convertView.findViewById(R.id.review_start5)).setImageResource(Integer.parseInt(map.get("start5")));
		
		((TextView)convertView.findViewById(R.id.title)).setText(map.get("title"));
		((TextView)convertView.findViewById(R.id.shop_name)).setText(map.get("name"));
		((TextView)convertView.findViewById(R.id.tj_liyou)).setText(map.get("tj_des"));
		
		// "index" must be a decimal string; 1 to 4 pick dian01 to dian04, so "3" sets dian03 to
		// ico_dian02. Any other number changes no dot, and because the layout is newly inflated,
		// every dot keeps its layout image.
		int index = Integer.parseInt(map.get("index"));
		switch(index) {
		case 1:	
			((ImageView)convertView.findViewById(R.id.dian01)).setImageResource(R.drawable.ico_dian02);
			break;
		case 2:
			((ImageView)convertView.findViewById(R.id.dian02)).setImageResource(R.drawable.ico_dian02);
			break;
		case 3:
			((ImageView)convertView.findViewById(R.id.dian03)).setImageResource(R.drawable.ico_dian02);
			break;
		case 4:
			((ImageView)convertView.findViewById(R.id.dian04)).setImageResource(R.drawable.ico_dian02);
			break;
		}
		
		
		return convertView;
	}
}
