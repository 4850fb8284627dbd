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
		Map<String,String> map=(Map<String, String>) list.get(position);
		// Every row needs a numeric "new"; parseInt throws on a missing or non-numeric value. Only
		// the value 1 changes the styling below.
		int news=Integer.parseInt(map.get("new"));
		if(map.containsKey("face")){//pic+txt
			ImageView pic = null;
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.user_msg_02, null);
				// The ImageView tag is set only for user_msg_02, so getTag() below expects a view
				// inflated from that layout.
				pic=(ImageView)convertView.findViewById(R.id.face);
				convertView.setTag(pic);
				
				((TextView)convertView.findViewById(R.id.name)).setText(map.get("username"));
			}else{
				pic = (ImageView) convertView.getTag();
			}
			// With "url" the image loads asynchronously through the base class with "file";
			// otherwise "face" is used as a local URI.
			if(map.containsKey("url")){
				super.showImageAccordingAsyncTask(pic,map.get("url"),map.get("file"));
			}else{
				pic.setImageURI(Uri.parse(map.get("face")));
			}
			
			if(news==1){
				((TextView)convertView.findViewById(R.id.title)).setTextColor(context.getResources().getColor(R.color.user_review_focus));
			}
		}else{//txt
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.user_msg_01, null);
			}

			if(news==1){
				((ImageView)convertView.findViewById(R.id.ico)).setImageResource(R.drawable.ico_msg02);
			}
		}
		
		((TextView)convertView.findViewById(R.id.title)).setText(map.get("title"));
		((TextView)convertView.findViewById(R.id.time)).setText(map.get("time"));
		return convertView;
	}

}
