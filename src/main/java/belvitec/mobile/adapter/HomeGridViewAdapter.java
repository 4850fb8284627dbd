/*
 * Turns each entry of the inherited list into a meishi_item cell showing only its "name" value; a
 * new layout is inflated on every call and convertView is not reused.
 */
package belvitec.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import belvitec.mobile.R;

import nortetia.android.ui.SimpleAdapter;

public class HomeGridViewAdapter extends SimpleAdapter {
	private Context context = null;
	public HomeGridViewAdapter(Context context) {
		super(context);
		this.context = context;
	}
	
	public View getView(int i, View convertView, ViewGroup parent){
		Map<String, String> map = list.get(i);
		convertView = LayoutInflater.from(context).inflate(R.layout.meishi_item, null);
		((TextView)convertView.findViewById(R.id.item_txt)).setText(map.get("name"));
		return convertView;
	}
}
