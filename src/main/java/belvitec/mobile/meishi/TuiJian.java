/*
 * Shows a gallery of recommended dishes and caches them in the local database. onCreate sets up
 * the title bar and the gallery adapter, then starts a background thread that fetches one page of
 * recommendations. For each JSON entry the thread builds a string map for display, saves the dish
 * and its shop to SQLite, and posts the map through the Handler, whose handleMessage appends it to
 * the adapter on the main thread. Tapping an item opens Info with that entry's sid and albumid.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.MeiShiTuiJian;

import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class TuiJian extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener, Handler.Callback {
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * loader thread are handled on the main thread, where the adapter can be changed.
	 */
	private Handler myHandler = new Handler(this);
	private MeiShiTuiJian adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.meishi_tuijian);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ((TextView)findViewById(R.id.menu_title)).setText("美食推荐");
        findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_more);
        
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
	    
	    adapter = new MeiShiTuiJian(this);
	    Gallery gallery = (Gallery)findViewById(R.id.gallery1);
	    gallery.setAdapter(adapter);
	    gallery.setOnItemClickListener(this);
	    
	    // Runs after the adapter is set, because results arrive through handleMessage and are
	    // added to it.
	    getTuiJianData(); 
	}

	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.menu_back:			  
			  super.onBackPressed();
			  finish();
			  break;
			case R.id.menu_share:
			  startActivity(new Intent(this,More.class));
			  break;			    
		}		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are the maps built in getTuiJianData, so sid and albumid are passed on as strings.
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
		Intent i = new Intent(this,Info.class);
		i.putExtra("sid", map.get("sid"));
		i.putExtra("albumid", map.get("albumid"));
		startActivity(i);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the message kind; only 1, a new item map, is handled, and any other value
		// is ignored.
		switch(msg.arg1)
		{
		  case 1:
			  adapter.addObject((Map<String,String>)msg.obj);
		  break;
		}
		// Returning false lets the Handler go on to its own handleMessage, which by default does
		// nothing.
		return false;
	}  
	
	@Override
	protected void onResume() {
		super.onResume();
		com.baidu.mobstat.StatService.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.baidu.mobstat.StatService.onPause(this);
	}
	
	private void getTuiJianData()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,Object> params = Util.getMobile();
				params.put("city_id", Util.city);
				params.put("page", 1);
				// Requests page 1 with a page size of 4.
				params.put("pagesize", 4);
				
			    String html = new HttpClient().getHtml(Util.recommendAlbum, "utf-8", params);
			    // A null or empty response ends the thread without touching the gallery or the
			    // database.
			    if(html!=null && !html.equals("")){
			    	try {
						JSONArray json = new JSONArray(html);
						Map<String,String> map;
						
						// One database handle is shared by every entry's save and closed once
						// after the loop; if the response is not a JSON array, the handle is never
						// opened.
						Sqlite3 db = new Sqlite3(Util.dbfile);				
						for(int i=0;i<json.length();i++)
						{
							// Errors are caught per entry, so a malformed item or a non-numeric
							// avgsort drops only that item and the loop continues.
							try {
								JSONObject jsobj = json.getJSONObject(i);
								float avg = Float.parseFloat(jsobj.getString("avgsort"));
								String thumb = jsobj.getString("filename");
																
								map = new HashMap<String,String>();
								// Each star slot n gets start_02 when avg >= n, start_01 when avg
								// is above n-1 but below n, and start_00 otherwise. For avg 3.5,
								// slots 1 to 3 get start_02, slot 4 gets start_01 and slot 5 gets
								// start_00. Resource ids are stored as decimal strings because the
								// map holds only strings.
								map.put("start1", String.format("%d", avg>=1?R.drawable.start_02:(avg>0?R.drawable.start_01:R.drawable.start_00)));
								map.put("start2", String.format("%d", avg>=2?R.drawable.start_02:(avg>1?R.drawable.start_01:R.drawable.start_00)));
								map.put("start3", String.format("%d", avg>=3?R.drawable.start_02:(avg>2?R.drawable.start_01:R.drawable.start_00)));
								map.put("start4", String.format("%d", avg>=4?R.drawable.start_02:(avg>3?R.drawable.start_01:R.drawable.start_00)));
								map.put("start5", String.format("%d", avg>=5?R.drawable.start_02:(avg>4?R.drawable.start_01:R.drawable.start_00)));
								map.put("title", jsobj.getString("title"));
								map.put("name", jsobj.getString("name"));
								map.put("tj_des", jsobj.getString("tj_des"));
								map.put("des", jsobj.getString("des"));
								map.put("sid", jsobj.getString("sid"));	
								map.put("albumid", jsobj.getString("albumid"));
								map.put("file", String.format("%s/%s",Util.getAppPath(),thumb));
								// If the thumbnail is not yet in the app folder, the map gets a
								// remote url plus a placeholder logo; otherwise the local file
								// itself is the logo.
								if(!new File(map.get("file")).exists()){
								  map.put("url", String.format("http://www.recipes.example/%s",thumb));
								  map.put("logo", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
								}else{
								  map.put("logo", map.get("file"));
								}
								map.put("index", String.format("%d", i+1));
								
								//保存数据
								saveTuiJianData(jsobj,db);
								    
								// Posted only after saving, so the entry is already in the
								// database when it appears; arg1 = 1 selects the add-item case in
								// handleMessage.
								Message msg = new Message();
								msg.arg1 = 1;
								msg.obj = map;
								myHandler.sendMessage(msg);								
							} catch (JSONException e) {
								Log.e(Util.tag,e.getMessage());							
							} catch (NumberFormatException e) {
								Log.e(Util.tag,e.getMessage());
							}
						}	
						db.close();
					} catch (JSONException e) {
						Log.e(Util.tag,e.getMessage());
					}
			    }
			}
	    }).start();
	}
	
	// Doubles single quotes so text can sit inside a quoted SQL literal
	private static String escape(String value){
		return value.replace("'", "''");
	}
	
	/**
	 * Writes the dish to sc_shop_dishes, keyed by albumid, and then the shop to sc_shops, keyed by
	 * sid. Each table has a stored posttime, which is compared against the entry's time or addtime
	 * to decide whether to update or insert. A missing or mistyped JSON field jumps to the catch,
	 * and any statement that already ran stays applied.
	 */
	private void saveTuiJianData(JSONObject jsobj,Sqlite3 db){
		try{
  		  int sid = jsobj.getInt("sid");
		  int albumid = jsobj.getInt("albumid");
  		  String posttime = jsobj.getString("time");
  		  String addtime = jsobj.getString("addtime");
		  // Locale.CHINA fixes the number formatting so the SQL text does not depend on the
		  // device's default locale.
		  String query=String.format(Locale.CHINA,"select posttime from sc_shop_dishes where albumid=%d",albumid);
  		  Map<String,String> row = db.getRow(query);
    	  String sql;
    	  
  		  if(row!=null && row.size()>0){    			
  			// An unchanged time returns from the whole method, so the shop section below is also
  			// skipped for this entry.
  			if(posttime.equals(row.get("posttime"))){
  				//没有最新数据,不需要更新
  				return;
  			}
  			
    		sql = String.format(Locale.CHINA, "update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d"
				,sid
				,escape(jsobj.getString("title"))
				,escape(jsobj.getString("filename"))
				,escape(jsobj.getString("des"))				
				,escape(jsobj.getString("tj_des"))
				,jsobj.getInt("comments")
				,jsobj.getInt("likes")
				,escape(posttime)
				,albumid);			    			
  		  }else{			    					  
			sql = String.format(Locale.CHINA, "insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)"
				,albumid
				,sid
				,escape(jsobj.getString("title"))
				,escape(jsobj.getString("filename"))
				,escape(jsobj.getString("des"))				
				,escape(jsobj.getString("tj_des"))
				,jsobj.getInt("comments")
				,jsobj.getInt("likes")
				,escape(posttime));	    			 
    	  }
    	  db.exec(sql);
  		  
  		  //商家信息
    	  String sql1 = String.format(Locale.CHINA,"select posttime from sc_shops where sid=%d",sid);
  		  Map<String,String> row1 = db.getRow(sql1);
  		  // From here on, posttime holds the shop's addtime, which is the value compared against
  		  // sc_shops.
  		  posttime = addtime;
    	  
  		  if(row1!=null && row1.size()>0){  			
  			if(posttime.equals(row1.get("posttime"))){
  				//没有最新数据,不需要更新
  				return;
  			}
  			
   		  	sql = String.format(Locale.CHINA, "update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d"
    		,escape(jsobj.getString("name"))
    		,escape(jsobj.getString("subname"))
    		,escape(jsobj.getString("avgsort"))
    		,sid);
  		  }else{
    		sql = String.format(Locale.CHINA, "insert into sc_shops (sid,name,subname,avgsort,posttime) values (%d,'%s','%s','%s',1)"
    		,sid
    		,escape(jsobj.getString("name"))
    		,escape(jsobj.getString("subname"))
    		,escape(jsobj.getString("avgsort")));
  		  } 
    	  db.exec(sql);
		}catch(JSONException e){
			Log.e(Util.tag,e.getMessage());
		}
	}
}
