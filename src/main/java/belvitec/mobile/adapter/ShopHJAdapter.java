/*
 * Shows each entry of the inherited list as a single image sized to the whole display, with an
 * ImageMulitPointTouch built on it. The image comes from showImageAccordingAsyncTask when "url" is
 * present, and from the "thumb" URI otherwise.
 */
package belvitec.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

import belvitec.mobile.R;

import nortetia.android.ui.ImageMulitPointTouch;
import nortetia.android.ui.SimpleAdapter;

public class ShopHJAdapter extends SimpleAdapter {
	private Context context = null;
	public ShopHJAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	public View getView(int i, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.null_image, null);
		ImageView pic = (ImageView)convertView.findViewById(R.id.img);
		// The context must be an Activity, because the window manager is reached through a cast;
		// the display's pixel size becomes the view's width and height.
		DisplayMetrics dm = new DisplayMetrics ();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    pic.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels));
		// MATRIX draws the image through its image matrix instead of fitting it to the view.
		pic.setScaleType(ImageView.ScaleType.MATRIX);
		new ImageMulitPointTouch(pic, context);
		if (map.containsKey("url")) {
			super.showImageAccordingAsyncTask(pic, map.get("url"), map.get("file"));
		} else {
			pic.setImageURI(Uri.parse(map.get("thumb")));
		}
		
		return convertView;
	}
}
