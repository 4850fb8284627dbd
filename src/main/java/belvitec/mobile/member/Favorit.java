/*
 * Shows, page by page, the shops saved by the user whose uid arrives in the launching Intent.
 * getDataList starts a worker thread that sends the page request along with the device location.
 * The worker turns each JSON item into a string map for one row and posts every row to myHandler,
 * so handleMessage adds it to the adapter on the UI thread. A page shorter than pagesize, or an
 * empty reply, posts an end signal that removes the loading footer. Scrolling to rest with that
 * footer in view asks for the next page, and isloading, shared by both threads, holds off a second
 * request while one runs.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopAdapter;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Favorit extends Activity implements OnClickListener, OnScrollListener, Callback {

	SimpleAdapter adapter;
	private ListView listview;
	/**
	 * Replaced in onCreate by the Intent's uid extra before any request is made.
	 */
	private int uid = 89;
	/**
	 * Created while the activity is built, so its messages are handled on the main thread by
	 * handleMessage below.
	 */
	private Handler myHandler = new Handler(this);
	/**
	 * Loading row under the list; while it is present, onScrollStateChanged can request more
	 * pages.
	 */
	private LinearLayout footv;
	/**
	 * Set on the UI thread before a fetch starts and cleared by the worker when it ends.
	 */
	private boolean isloading = false;
	/**
	 * 1-based page number, advanced by one for each scroll-triggered load.
	 */
	private int page = 1;
	private int pagesize = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_favorite);
		Window mWindow = getWindow();
		mWindow.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);		
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		uid = getIntent().getExtras().getInt("uid");
		((TextView) findViewById(R.id.menu_title)).setText(uid==Util.Uid ? "我收藏的商户" : "好友收藏的商户");
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_del);
		footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		adapter = new ShopAdapter(this);	
		listview = (ListView) findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		// The footer goes in before setAdapter, which older ListView versions require. It takes
		// list position adapter.getCount().
		listview.addFooterView(footv, null, true);
		listview.setAdapter(adapter);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.home_sel_area).setOnClickListener(this);
		findViewById(R.id.home_sel_type).setOnClickListener(this);
		findViewById(R.id.home_sel_order).setOnClickListener(this);
		getDataList();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;	
			case R.id.menu_share:
				startActivity(new Intent(this, CFavorit.class));
    			break;					
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE) {//停止滚动
			// With 10 rows loaded the footer sits at position 10, so the next page is requested
			// only once the footer is the last visible row. After the footer is removed, the last
			// position tops out at 9 and loading stops.
			if (!isloading && view.getLastVisiblePosition() == adapter.getCount()) {
				page++;
				getDataList();
			}
		}			
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(android.os.Message msg) {
		// arg1 1 carries one row map in obj, and arg1 2 means no more pages. Returning false also
		// lets the Handler's own handleMessage run, which is empty for a plain Handler.
		switch(msg.arg1){
			case 1:
				adapter.addObject((Map<String,String>)msg.obj);
				break;
			case 2:
				listview.removeFooterView(footv);
				Dialog.messageBox(Favorit.this, "后面没有了");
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

	private void getDataList(){	
		isloading = true;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Element 0 is sent as lat and element 1 as lng.
				double [] local = Location.getBaiDuLocation(Favorit.this);
				
				Map<String, Object> params = Util.getMobile();
				params.put("aid", "0");
				params.put("catid", "0");
				params.put("order", "0");
				params.put("uid", uid);
				params.put("page", page);
				params.put("pagesize", pagesize);
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				String html = new HttpClient().getHtml(Util.user_favorite, "utf-8", params);
				// A null or empty body is treated like an exhausted list and posts the end signal.
				if(html!=null && !html.equals("")) {	
					try {
						JSONArray json = new JSONArray(html);
						
						Sqlite3 db = new Sqlite3(Util.dbfile);
						for(int i=0; i<json.length(); i++) {
							try {
								Map<String, String> map = new HashMap<String, String>();
									JSONObject item = json.getJSONObject(i);
									
									// avgsort picks a drawable for each of five stars. For 3.5,
									// stars 1 to 3 get start_02, star 4 gets start_01 because 3.5
									// > 3, and star 5 gets start_00.
									float sort = Float.parseFloat(item.getString("avgsort"));
									/*-----------------------商户logo------------------*/
									String thumb = item.getString("thumb");
									// When the thumbnail already exists under the app path, the
									// row's logo is that file and no url key is set. Otherwise the
									// row gets the remote url plus the placeholder noimg.gif as
									// logo.
									map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
									if(!new File(map.get("file")).exists()){					
										map.put("url", String.format("http://www.food-portal.example/%s", thumb));
										map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
									}else {
										map.put("logo", map.get("file"));
									}					
									/*-----------------------商户信息------------------*/
									map.put("sid", item.getString("sid"));
									map.put("name", item.getString("name"));
									map.put("start1", String.format("%d", sort>=1 ? R.drawable.start_02 : (sort>0 ? R.drawable.start_01 : R.drawable.start_00)));
									map.put("start2", String.format("%d", sort>=2 ? R.drawable.start_02 : (sort>1 ? R.drawable.start_01 : R.drawable.start_00)));
									map.put("start3", String.format("%d", sort>=3 ? R.drawable.start_02 : (sort>2 ? R.drawable.start_01 : R.drawable.start_00)));
									map.put("start4", String.format("%d", sort>=4 ? R.drawable.start_02 : (sort>3 ? R.drawable.start_01 : R.drawable.start_00)));
									map.put("start5", String.format("%d", sort>=5 ? R.drawable.start_02 : (sort>4 ? R.drawable.start_01 : R.drawable.start_00)));
									map.put("price", item.getString("avgprice"));
									
									map.put("lat", item.getString("map_lat"));
									map.put("lng", item.getString("map_lng"));
									map.put("tel", item.getString("c_dianhua"));
									map.put("juli", item.getString("juli"));

									// Each row goes to the UI thread in its own message, so rows
									// appear as they are parsed.
									Message msg = new Message();
									msg.arg1 = 1;
									msg.obj = map;
									myHandler.sendMessage(msg);
								
							}catch(JSONException e){
								// A malformed item, including a non-numeric avgsort caught below,
								// is logged and skipped; the rest of the page still loads.
								Log.e(Util.tag, e.getMessage());
							}catch(NumberFormatException e){
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						// A short page is the last one. With pagesize 10, a page of 7 items ends
						// the list, while a final page of exactly 10 needs one more request whose
						// empty reply ends it.
						if(json.length()<pagesize){
							Message msg = new Message();
							msg.arg1 = 2;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg = new Message();
					msg.arg1 = 2;
					myHandler.sendMessage(msg);
				}
				// Cleared after all messages are posted. If the whole body fails to parse, this
				// still runs, but only a log entry is written and the footer stays.
				isloading = false;
			}
		}).start();
	}
}
