/*
 * Shows private-message rows as chat bubbles. A row whose "send" value is "1" uses user_sixin_wo,
 * and any other value uses user_sixin_ta. Face, username, message text and time are then filled
 * from the row map.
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

public class UserSiXin extends SimpleAdapter {
	private Context context;
	
	public UserSiXin(Context m) {
		super(m);
		context=m;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String,String> map=list.get(position);
		
		// A new view is inflated on every call, because a recycled view may belong to the other
		// layout.
		if(map.get("send").equals("1")){
			convertView=LayoutInflater.from(context).inflate(R.layout.user_sixin_wo, null);
		}else{
			convertView=LayoutInflater.from(context).inflate(R.layout.user_sixin_ta, null);
		}
		
		ImageView pic=null;
		pic=(ImageView)convertView.findViewById(R.id.face);
		// With "url", the face is loaded through the superclass using "file"; otherwise "face" is
		// parsed as a URI.
		if(map.containsKey("url")){
			super.showImageAccordingAsyncTask(pic,map.get("url"),map.get("file"));
		}else{
			pic.setImageURI(Uri.parse(map.get("face")));
		}
		
		((TextView)convertView.findViewById(R.id.name)).setText(map.get("username"));
		((TextView)convertView.findViewById(R.id.info)).setText(map.get("info"));
		((TextView)convertView.findViewById(R.id.time)).setText(map.get("time"));
		return convertView;
	}

}
