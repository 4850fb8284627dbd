/*
 * Lists up to 20 randomly chosen shops from the local SQLite database as review suggestions.
 * fillData runs on the UI thread during onCreate and turns each row into a map for the SelectShop
 * adapter, including a five-slot star rating. A tap on a row reads "name" and "sid" back out of
 * that map. The search icon's picker result arrives in onActivityResult under request code 1231.
 */
package belvitec.mobile.more;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.SelectShop;

import nortetia.android.util.Sqlite3;

/**
 * Offers up to 20 local shops to review. The search icon opens a shop picker instead. Both paths
 * open belvitec.mobile.AddReview with "sid" and "name".
 */
@SuppressWarnings("unchecked")
public class AddReview extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Holds the maps built by fillData; onItemClick reads name and sid back from them.
	 */
	private SelectShop adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.more_add_review);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((TextView)findViewById(R.id.menu_title)).setText("您可能想点评");
        findViewById(R.id.menu_back).setOnClickListener(this);
        TextView tv=(TextView) findViewById(R.id.menu_share);
        tv.setBackgroundResource(R.drawable.menu_search);
        tv.setOnClickListener(this);
        adapter=new SelectShop(this);	
        ListView listView=(ListView) findViewById(R.id.home_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		this.fillData();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			Intent i=new Intent(this,belvitec.mobile.SelectShop.class);
			// 1231 is matched in onActivityResult, which ignores any other code or a cancelled
			// pick.
			startActivityForResult(i, 1231);
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK && requestCode==1231){
			String name=data.getStringExtra("name");
			// A result with no "sid" is forwarded as 0.
			int sid=data.getIntExtra("sid", 0);
			Intent i=new Intent(this,belvitec.mobile.AddReview.class);
			Bundle ext=new Bundle();
			ext.putInt("sid", sid);
			ext.putString("name", name);
			i.putExtras(ext);
			startActivity(i);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,long id) {
		// The item is a map from fillData, where sid is stored as text, so it is parsed back to an
		// int here.
		Map<String,String> map=(Map<String, String>) adapterView.getItemAtPosition(position);
		Intent it=new Intent(this,belvitec.mobile.AddReview.class);		
		it.putExtra("name", map.get("name"));	
		it.putExtra("sid", Integer.parseInt(map.get("sid")));	
		startActivity(it);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	private void fillData(){
		// random() reorders the shops on every open and limit caps the list at 20. The column
		// order fixes the getString indexes 0 to 7 used below, so both must change together.
		String sql="select a.avgsort,a.name,a.subname,a.thumb," +
				"a.sid,a.avgprice,a.map_lat,a.map_lng from "+
				"sc_shops as a order by random() desc limit 20";
		Sqlite3 db=new Sqlite3(Util.dbfile);
		Cursor cur=db.query(sql);
		// A null or closed cursor leaves the list empty; the database is still closed below.
		if(cur!=null && !cur.isClosed()){
			while(cur.moveToNext()){
				Map<String,String> map=new HashMap<String,String>();
				// avgsort is halved before the star math, so a stored 7 becomes 3.5.
				float sort=Float.parseFloat(cur.getString(0))/2;
				String thumb=cur.getString(3),name=cur.getString(1),subname=cur.getString(2);
				// Points to the local thumbnail. When it is absent, "url" holds the remote path
				// and "logo" a placeholder image.
				map.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
				if(!(new File(map.get("file")).exists())){
					map.put("url", String.format("http://www.appserver.example/%s", thumb));
	                map.put("logo", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
				}else{
					map.put("logo", map.get("file"));
				}
                map.put("sid", cur.getString(4));
                // A non-empty subname is appended in parentheses, so "Cafe" with "East" shows as
                // "Cafe(East)".
                if(subname != null && !subname.equals("")){
					name=String.format("%s(%s)", name,subname);
				}
                map.put("name", name);
                // Slot n is full when sort >= n, half when sort lies between n-1 and n, and empty
                // otherwise. With sort 3.5, slots 1 to 3 are full, slot 4 is half and slot 5 is
                // empty. Each entry stores a drawable id as text.
                map.put("start1", String.format("%d",sort>=1 ? R.drawable.start_02 : (sort>0 && sort<1) ? R.drawable.start_01 : R.drawable.start_00));
				map.put("start2", String.format("%d",sort>=2 ? R.drawable.start_02 : (sort>1 && sort<2) ? R.drawable.start_01 : R.drawable.start_00));
				map.put("start3", String.format("%d",sort>=3 ? R.drawable.start_02 : (sort>2 && sort<3) ? R.drawable.start_01 : R.drawable.start_00));
				map.put("start4", String.format("%d",sort>=4 ? R.drawable.start_02 : (sort>3 && sort<4) ? R.drawable.start_01 : R.drawable.start_00));
				map.put("start5", String.format("%d",sort>=5 ? R.drawable.start_02 : (sort>4 && sort<5) ? R.drawable.start_01 : R.drawable.start_00));
				map.put("price", cur.getString(5));
				map.put("lat", cur.getString(6));
		        map.put("lng", cur.getString(7));
		        map.put("tel", cur.getString(4));
		        // Filled with a constant text, because no distance is computed here.
		        map.put("juli", "未知");
		        adapter.addObject(map);
			}
			// The cursor is closed after the loop, and the database is closed whether or not a
			// cursor came back.
			cur.close();
		}
		db.close();
	}
}
