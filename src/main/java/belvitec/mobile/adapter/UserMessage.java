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

/**
 * Message rows in two layouts: user_msg_02 when the map has "face", user_msg_01 otherwise.
 */
public class UserMessage extends SimpleAdapter {
	private Context context;
	
	public UserMessage(Context m) {
		super(m);
		context=m;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String,String> map=list.get(position);
		// Every row needs a numeric "new"; parseInt throws on a missing or non-numeric value. Only
		// the value 1 changes the styling below.
		int news=Integer.parseInt(map.get("new"));
		if(map.containsKey("face")){//pic+txt
			ImageView pic = null;
			// The ImageView tag is set only for user_msg_02, so a recycled view without it is a
			// user_msg_01 row and is not reused here.
			if(convertView==null || convertView.getTag()==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.user_msg_02, null);
				pic=(ImageView)convertView.findViewById(R.id.face);
				convertView.setTag(pic);
			}else{
				pic = (ImageView) convertView.getTag();
			}
			((TextView)convertView.findViewById(R.id.name)).setText(map.get("username"));
			// With "url" the image loads asynchronously through the base class with "file";
			// otherwise "face" is used as a local URI.
			if(map.containsKey("url")){
				super.showImageAccordingAsyncTask(pic,map.get("url"),map.get("file"));
			}else{
				pic.setImageURI(Uri.parse(map.get("face")));
			}
			
			// A recycled row may have been styled for a new message, so both cases set the colour.
			if(news==1){
				((TextView)convertView.findViewById(R.id.title)).setTextColor(context.getResources().getColor(R.color.user_review_focus));
			}else{
				((TextView)convertView.findViewById(R.id.title)).setTextColor(context.getResources().getColor(R.color.blank));
			}
		}else{//txt
			// A recycled user_msg_02 row carries its ImageView tag and is not reused here.
			if(convertView==null || convertView.getTag()!=null){
				convertView = LayoutInflater.from(context).inflate(R.layout.user_msg_01, null);
			}

			// A recycled row may show the new-message icon, so both cases set the icon.
			if(news==1){
				((ImageView)convertView.findViewById(R.id.ico)).setImageResource(R.drawable.ico_msg02);
			}else{
				((ImageView)convertView.findViewById(R.id.ico)).setImageResource(R.drawable.ico_msg01);
			}
		}
		
		((TextView)convertView.findViewById(R.id.title)).setText(map.get("title"));
		((TextView)convertView.findViewById(R.id.time)).setText(map.get("time"));
		return convertView;
	}

}
