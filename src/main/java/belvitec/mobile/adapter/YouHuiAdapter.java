/*
 * Binds coupon rows in the yh_list_item01 layout. Logo, title, info, validity time ("time") and
 * distance ("juli") come from the maps that FuJin.getData posts. Every call inflates a new view
 * and ignores convertView.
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

public class YouHuiAdapter extends SimpleAdapter {
	private Context context;
	
	public YouHuiAdapter(Context m) {
		super(m);
		context=m;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String,String> map=list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.yh_list_item01, null);
		ImageView pic=(ImageView)view.findViewById(R.id.logo);
		// When getData found no local image, it added "url" and a placeholder "thumb". "url"
		// routes the load through the superclass with "file"; otherwise "thumb" is shown as a URI.
		if(map.containsKey("url")){
			super.showImageAccordingAsyncTask(pic,map.get("url"),map.get("file"));
		}else{
			pic.setImageURI(Uri.parse(map.get("thumb")));
		}
		
		((TextView)view.findViewById(R.id.title)).setText(map.get("title"));
		((TextView)view.findViewById(R.id.info)).setText(map.get("info"));
		((TextView)view.findViewById(R.id.yxq_time)).setText(map.get("time"));
		((TextView)view.findViewById(R.id.juli)).setText(map.get("juli"));
		return view;
	}

}
