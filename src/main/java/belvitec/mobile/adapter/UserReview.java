/*
 * Renders review rows in one of two layouts, chosen once per adapter by the layout id given to the
 * constructor. The user_review_meishi id gives rows with a logo image and a title; any other id
 * gives user_review_shop rows with a price and three "sort" scores. Both kinds then get five star
 * images and name, distance, info and time texts.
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

public class UserReview extends SimpleAdapter {
	private Context context;
	/**
	 * Only R.layout.user_review_meishi selects the image branch; any other value selects the shop
	 * layout.
	 */
	private int rid;

	public UserReview(Context m, int id) {
		super(m);
		context = m;
		rid = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		
		// The branch depends only on rid, not on the row, so every row of one adapter uses the
		// same layout. After the branch, each "start1" to "start5" value goes through
		// Integer.parseInt as a drawable resource id, so it must be a decimal id; null or other
		// text throws NumberFormatException.
		if (rid==R.layout.user_review_meishi) {//美食
			ImageView pic = null;
			// The logo ImageView is kept as the row tag, so recycled rows reuse it without
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_review_meishi, null);
				pic = (ImageView) convertView.findViewById(R.id.logo);
				convertView.setTag(pic);
			} else {
				pic = (ImageView) convertView.getTag();
			}
			// "url" sends the load through the superclass with the "file" path; otherwise "thumb"
			// is shown as a URI.
			if (map.containsKey("url")) {
				super.showImageAccordingAsyncTask(pic, map.get("url"),
						map.get("file"));
			} else {
				pic.setImageURI(Uri.parse(map.get("thumb")));
			}

			((TextView) convertView.findViewById(R.id.title)).setText(map
					.get("title"));
		}else{//商家评价
			// The shop layout stores no tag, so its fields are looked up again on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_review_shop, null);
			}
			//kouwei, huanji, fuwu, price
			((TextView) convertView.findViewById(R.id.price)).setText(map.get("price"));
			((TextView) convertView.findViewById(R.id.kouwei)).setText(map.get("sort1"));
			((TextView) convertView.findViewById(R.id.huanji)).setText(map.get("sort2"));
			((TextView) convertView.findViewById(R.id.fuwu)).setText(map.get("sort3"));
		}
		
		//start1 - start5
		((ImageView) convertView.findViewById(R.id.start1)).setImageResource(Integer.parseInt(map.get("start1")));
		((ImageView) convertView.findViewById(R.id.start2)).setImageResource(Integer.parseInt(map.get("start2")));
		((ImageView) convertView.findViewById(R.id.start3)).setImageResource(Integer.parseInt(map.get("start3")));
		((ImageView) convertView.findViewById(R.id.start4)).setImageResource(Integer.parseInt(map.get("start4")));
		((ImageView) convertView.findViewById(R.id.start5)).setImageResource(Integer.parseInt(map.get("start5")));

		((TextView) convertView.findViewById(R.id.name)).setText(map.get("name"));
		((TextView) convertView.findViewById(R.id.juli)).setText(map.get("juli"));
		((TextView) convertView.findViewById(R.id.info)).setText(map.get("info"));
		((TextView) convertView.findViewById(R.id.time)).setText(map.get("time"));
		return convertView;
	}

}
