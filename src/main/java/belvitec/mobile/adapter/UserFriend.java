/*
 * Fills friend-list rows with a face image, a name and a point value from each row map, and reuses
 * recycled rows. The face ImageView is stored as the row's tag when the row is inflated, so a
 * recycled row skips that lookup.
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

public class UserFriend extends SimpleAdapter {
	private Context context;
	
	public UserFriend(Context m) {
		super(m);
		context=m;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String,String> map=list.get(position);
		
		ImageView pic = null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.user_friend_item, null);
			pic=(ImageView)convertView.findViewById(R.id.face);
			convertView.setTag(pic);
		}else{
			pic = (ImageView) convertView.getTag();
		}
		// A row with a "url" key has its image loaded through the superclass, together with the
		// "file" path. Without it, the "face" value is parsed as a URI and shown directly.
		if(map.containsKey("url")){
			super.showImageAccordingAsyncTask(pic,map.get("url"),map.get("file"));
		}else{
			pic.setImageURI(Uri.parse(map.get("face")));
		}
		
		((TextView)convertView.findViewById(R.id.name)).setText(map.get("name"));
		((TextView)convertView.findViewById(R.id.point)).setText(map.get("point"));
		
		return convertView;
	}

}
