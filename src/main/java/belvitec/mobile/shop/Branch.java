/*
 * Lists the other shops that share the current shop's sids value, page by page, leaving out the
 * current sid. With a network, fillAdapter fetches a page on a worker thread and posts each row to
 * myHandler with arg1 2. It also posts an end signal with arg1 3 when the page is short or the
 * reply is empty. Without a network, fillAdapterOffline reads the same page from the local SQLite
 * cache on the main thread. Scrolling to the footer advances page and loads again, while isloading
 * keeps a second load from starting during one that is running.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddBranch;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopAdapter;
import belvitec.mobile.member.Login;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Branch extends Activity implements OnClickListener,OnScrollListener,Callback {
	
    private Handler myHandler = new Handler(this);
    private ShopAdapter adapter;
    private LinearLayout footv;
    private ListView listView;
    /**
     * sid is the shop being viewed and is left out of the results; sids is the group key its
     * branches share; both come from the launching intent.
     */
    private int sid  = 0;
    private int sids = 0;
    /**
     * One-based page number; the row offset is (page-1)*pagesize, so page 3 starts at row 40.
     */
    private int page = 1;
    private int pagesize = 20;
    /**
     * Volatile because the online path sets it on the main thread and clears it on the worker
     * thread.
     */
    private volatile boolean isloading = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.sp_branch);
	    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
	    this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN); 
	    Bundle bundle= this.getIntent().getExtras();
	    this.sid     = bundle.getInt("sid");
	    this.sids    = bundle.getInt("sids");
	    ((TextView)findViewById(R.id.menu_text)).setText("其它分店");
	    findViewById(R.id.menu_back).setOnClickListener(this);
	    findViewById(R.id.submit).setOnClickListener(this);   
	    // The list, footer and adapter exist only when sids is positive; with zero no scroll
	    // listener is attached and nothing loads.
	    if(sids>0){
	    	footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		    adapter = new ShopAdapter(this);  
		    listView = (ListView)findViewById(R.id.home_listview);
		    listView.setOnScrollListener(this);
		    // The footer follows all adapter rows, so its position equals adapter.getCount(); the
		    // scroll test in onScrollStateChanged relies on this.
		    listView.addFooterView(footv,null,true);
		    listView.setAdapter(adapter);
		    if(Common.readNetWorkState(this))
				fillAdapter();
			else
				fillAdapterOffline();
	    }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.submit:
		    	// A user who is not signed in gets the login screen; Uid is then tested again, and
		    	// the add screen opens only when Uid is positive at that moment.
		    	if(Util.Uid==0)
		    		this.startActivity(new Intent(this,Login.class));
		    	if(Util.Uid>0){
		    		Intent intent = new Intent(this,AddBranch.class);
			    	Bundle extras = new Bundle();
			    	extras.putInt("sid", sid);
			    	extras.putInt("sids",sids);
			    	intent.putExtras(extras);
			    	this.startActivity(intent);
		    	}
		    	break;
			case R.id.menu_back:
				super.onBackPressed();
	            finish();
		        break;
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_IDLE:{
				// the footer is visible: load the next page
				if(!isloading && view.getLastVisiblePosition() == adapter.getCount()){
			        page++;
					if(Common.readNetWorkState(this))
						fillAdapter();
					else
						fillAdapterOffline();
				}	
				break;
			}
			case SCROLL_STATE_FLING:
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
			case 2:
				// Each arg1 2 message carries one row map built by fillAdapter.
				adapter.addObject((Map<String, String>) msg.obj);
				break;
			case 3:
				// End of data: the footer is removed so the scroll test can no longer match, and
				// the user is told there is nothing more.
				listView.removeFooterView(footv);
				Dialog.messageBox(this, "后面没有了");
				break;
		}
		return false;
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
	
	/** 离线读取数据 */
    private void fillAdapterOffline(){
    	isloading = true;
    	Cursor cur;
    	Map<String, String> map;
    	// Page 2 with pagesize 20 gives offset 20, so the query returns rows 21 to 40, newest
    	// posttime first.
    	int pagestat = (page-1)*pagesize;
    	String sql = String.format(Locale.CHINA, "select sid,name,thumb,avgsort,map_lat,"
    			+ "map_lng,c_dianhua,avgprice,sids from sc_shops where sids=%d and sid<>%d order by posttime desc limit %d,%d", sids, sid, pagestat, pagesize);
    	Sqlite3 db = new Sqlite3(Util.dbfile);
		cur= db.query(sql);
		if(cur!=null && !cur.isClosed()){//=============以下为本地数据缓存
			while(cur.moveToNext()){
				map = new HashMap<String, String>();
				String thumb = cur.getString(2);
				map.put("sid", cur.getString(0));
				map.put("sids", cur.getString(8));
				map.put("name", cur.getString(1));
				// A row whose avgsort is not a number is skipped. Star n is full when sort >= n, half
				// when sort > n-1, and empty otherwise. For example, 3.5 gives full, full, full, half, empty.
				float sort;
				try {
					sort = Float.parseFloat(cur.getString(3));
				} catch (NumberFormatException e) {
					Log.e(Util.tag, e.getMessage());
					continue;
				}
				map.put("start1", String.format("%d",sort>=1?R.drawable.start_02:(sort>0?R.drawable.start_01:R.drawable.start_00)));
				map.put("start2", String.format("%d",sort>=2?R.drawable.start_02:(sort>1?R.drawable.start_01:R.drawable.start_00)));
				map.put("start3", String.format("%d",sort>=3?R.drawable.start_02:(sort>2?R.drawable.start_01:R.drawable.start_00)));
				map.put("start4", String.format("%d",sort>=4?R.drawable.start_02:(sort>3?R.drawable.start_01:R.drawable.start_00)));
				map.put("start5", String.format("%d",sort>=5?R.drawable.start_02:(sort>4?R.drawable.start_01:R.drawable.start_00)));
				map.put("price", cur.getString(7));
				map.put("lat", cur.getString(4));
				map.put("lng", cur.getString(5));
				map.put("tel", cur.getString(6));
				// Distance is unknown offline, so a fixed label is stored in its place.
				map.put("juli", "离线");
				// The thumb is looked up under the app directory. With no local copy the row gets
				// a remote url for it and the placeholder image as logo; otherwise the local file
				// is the logo.
				map.put("file",String.format("%s/%s", Util.getAppPath(),thumb));
				if(!new File(map.get("file")).exists()){
					map.put("url", String.format("http://www.food-site.example/%s", thumb));
					map.put("logo",String.format("%s/uploads/noimg.gif", Util.getAppPath()));
				}else
					map.put("logo",map.get("file"));
				adapter.addObject(map);
			}
			// A page shorter than pagesize is the last one, as online.
			if(cur.getCount()<pagesize){
				Message end = new Message();
				end.arg1 = 3;
				myHandler.sendMessage(end);
			}
			cur.close();
		}else{
			// No usable cursor only shows the message.
			Dialog.messageBox(this, "后面没有了");
		}
		db.close();
		
		// This path runs synchronously, so the flag is cleared before the method returns.
		isloading = false;
    }
    /** 异步读取数据并填充适配器 */
    private void fillAdapter(){
		isloading=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Location is read on the worker thread; location[0] and location[1] are sent as
				// lat and lng.
				final double location[] = Location.getBaiDuLocation(Branch.this);
				// Starts from the map Util.getMobile returns and adds the city, the shop ids, the
				// paging values and the coordinates.
				Map<String, Object> params = Util.getMobile();
				params.put("city_id", Util.city);
				params.put("sid", sid);
  			    params.put("sids",sids);
				params.put("page",page);
				params.put("pagesize",pagesize);
				params.put("lat", location[0]);
				params.put("lng", location[1]);
				String resultJson = new HttpClient().getHtml(Util.shopurl, "utf-8", params);
			    // A null or empty reply is treated as the end of the list.
			    if(resultJson==null || resultJson.equals("")){
			    	Message end = new Message();
			    	end.arg1 = 3;
			    	myHandler.sendMessage(end);
			    }else{
			    	try {
			    		JSONArray json = new JSONArray(resultJson);
			    		Sqlite3 db = new Sqlite3(Util.dbfile);
				        for (int i = 0; i < json.length(); i++) {
						   try{
					    	Map<String, String> map = new HashMap<String, String>();
					        JSONObject row = json.getJSONObject(i);
					        // A non-numeric avgsort or a missing key throws and skips only this
					        // row, which is then neither shown nor cached.
					        float sort = Float.parseFloat(row.getString("avgsort"));
					        String thumb = row.getString("thumb");
					        map.put("file",String.format("%s/%s", Util.getAppPath(),thumb));
					        if(!new File(map.get("file")).exists()){
					        	map.put("url", String.format("http://www.food-site.example/%s",thumb));
					        	map.put("logo",String.format("%s/uploads/noimg.gif", Util.getAppPath()));
					        }else
					        	map.put("logo",map.get("file"));
					    	map.put("sid",row.getString("sid"));
					    	map.put("sids", row.getString("sids"));
					    	map.put("name",row.getString("name"));
					    	// Same star rule as the offline path.
					    	map.put("start1",String.format("%d",sort>=1?R.drawable.start_02:(sort>0?R.drawable.start_01:R.drawable.start_00)));
					    	map.put("start2",String.format("%d",sort>=2?R.drawable.start_02:(sort>1?R.drawable.start_01:R.drawable.start_00)));
					    	map.put("start3",String.format("%d",sort>=3?R.drawable.start_02:(sort>2?R.drawable.start_01:R.drawable.start_00)));
					    	map.put("start4",String.format("%d",sort>=4?R.drawable.start_02:(sort>3?R.drawable.start_01:R.drawable.start_00)));
					    	map.put("start5",String.format("%d",sort>=5?R.drawable.start_02:(sort>4?R.drawable.start_01:R.drawable.start_00)));
					    	map.put("price",row.getString("avgprice"));
					    	map.put("lat",row.getString("map_lat"));
					    	map.put("lng",row.getString("map_lng"));
					    	map.put("tel",row.getString("tel"));
					    	map.put("juli",row.getString("juli"));
					    	Message msg = new Message();
					    	msg.arg1 = 2;
					    	msg.obj  = map;
					    	// The row is posted for display before the cache write, which stores
					    	// it under its sid together with its time value.
					    	myHandler.sendMessage(msg);
					    	
					    	Util.syncSaveShopData(db, row.getString("sid"), row.getString("time"), row);
						   }catch(JSONException ex){
							   Log.e(Util.tag,ex.getMessage());
						   }catch(NumberFormatException ex){
							   Log.e(Util.tag,ex.getMessage());
						   }
					    }
				        db.close();
				        // A page shorter than pagesize, an empty array included, signals the end;
				        // a full page leaves the footer in place for the next scroll.
				        if(json.length()<pagesize){
				        	Message end = new Message();
				        	end.arg1 = 3;
							myHandler.sendMessage(end);
				        }
					} catch (JSONException e) {
						Log.e(Util.tag,e.getMessage());
					}
			    }
			    // Cleared after both the empty-reply and the parsed-reply paths, so a failed fetch
			    // does not block the next scroll.
			    isloading=false;
			}
			
		}).start();
	}
}
