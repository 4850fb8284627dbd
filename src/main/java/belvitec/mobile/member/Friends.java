/*
 * Lists, page by page, the users linked to the uid from the launching Intent, in one of two tabs;
 * idtype carries the tab's kind to the server as type. getDataList fetches a page on a worker
 * thread, builds one map per user with avatar, uid, name and point, and posts each map to
 * myHandler for handleMessage to add on the UI thread. A short or empty page posts an end signal
 * that drops the loading footer. Switching tabs resets page, empties the adapter, bumps gen and
 * fetches again, and every posted message carries the gen it was fetched under. Tapping a row
 * opens Home for that user.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import belvitec.mobile.adapter.UserFriend;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Friends extends Activity implements OnClickListener, OnScrollListener, Callback, OnItemClickListener {

	SimpleAdapter adapter;
	private ListView listview;
	/**
	 * Replaced in onCreate by the Intent's uid extra.
	 */
	private int uid = 89;
	private Handler myHandler = new Handler(this);
	private LinearLayout footv;
	private boolean isloading = false;
	private int page = 1;
	private int pagesize = 10;
	/**
	 * Starts as guanz, the value the shop tab selects; the meishi tab selects fans.
	 */
	private String idtype = "guanz";
	/**
	 * Counts tab switches. A worker posts its rows with the count it was started under, and the
	 * handler drops those of an earlier tab.
	 */
	private volatile int gen = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_friend);
		Window mWindow = getWindow();
		mWindow.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);		
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		uid = getIntent().getExtras().getInt("uid");
		((TextView) findViewById(R.id.menu_text)).setText(uid==Util.Uid ? "我的好友" : "她的好友");
		footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		adapter = new UserFriend(this);	
		listview = (ListView) findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		listview.setOnItemClickListener(this);
		// Added before setAdapter; it sits at position adapter.getCount(), which the scroll check
		// relies on.
		listview.addFooterView(footv, null, true);
		listview.setAdapter(adapter);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.shop).setOnClickListener(this);
		findViewById(R.id.meishi).setOnClickListener(this);

		getDataList();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
			case R.id.shop:
				// Only a change of tab reloads; tapping the tab already shown does nothing.
				if(!idtype.equals("guanz")){
					page = 1;
					((TextView) findViewById(R.id.shop)).setTextColor(getResources().getColor(R.color.user_review_focus));
					((TextView) findViewById(R.id.meishi)).setTextColor(getResources().getColor(R.color.blank));
					idtype = "guanz";
					// Clearing and then bumping gen before getDataList makes the new worker
					// capture the new count, while any worker from the old tab has its rows
					// dropped in handleMessage.
					adapter.clear();
					gen++;
					// The end signal may have removed the footer on the old tab. It is put back so
					// scrolling can load pages again, and it is not added twice when still
					// present.
					if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
					getDataList();
				}				
				break;	
			case R.id.meishi:
				// Mirror of the shop branch for the fans tab.
				if(!idtype.equals("fans")){
					page = 1;
					((TextView) findViewById(R.id.shop)).setTextColor(getResources().getColor(R.color.blank));
					((TextView) findViewById(R.id.meishi)).setTextColor(getResources().getColor(R.color.user_review_focus));
					idtype = "fans";
					adapter.clear();
					gen++;
					if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
					getDataList();
				}
				break;				
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE) {//停止滚动
			// Loads the next page only when the footer row at position getCount() is the last one
			// visible; once the footer is removed, that position is never reached.
			if (!isloading && view.getLastVisiblePosition() == adapter.getCount()) {
				page++;
				getDataList();
			}
		}			
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(android.os.Message msg) {
		// A message from a worker started before the latest tab switch, such as arg2 0 after gen
		// became 1, is ignored. Old rows therefore never mix into the new tab or remove its
		// footer.
		if (msg.arg2 != gen) return false;
		switch(msg.arg1){
			case 1:
				adapter.addObject((Map<String,String>)msg.obj);
				break;
			case 2:
				listview.removeFooterView(footv);
				Dialog.messageBox(Friends.this, "后面没有了");
				break;
		}		
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
		// The footer row was added with null data, so tapping it yields null here and nothing
		// opens.
		if (map == null) return;
		Intent intent = new Intent(this, Home.class);
		// uid is stored as a string in the row and parsed back to int for Home.
		intent.putExtra("uid", Integer.parseInt(map.get("uid")));
		intent.putExtra("name", map.get("name"));
		startActivity(intent);	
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
		// Snapshot of gen at start; every message this worker posts carries it in arg2.
		final int g = gen;
		new Thread(new Runnable() {			
			@Override
			public void run() {				
				Map<String, Object> params = Util.getMobile();
				params.put("uid", uid);
				params.put("type", idtype);
				params.put("page", page);
				params.put("pagesize", pagesize);
				String html = new HttpClient().getHtml(Util.user_friend, "utf-8", params);
				if(html!=null && !html.equals("")) {	
					try {
						JSONArray json = new JSONArray(html);
						Sqlite3 db = new Sqlite3(Util.dbfile);
						for(int i=0; i<json.length(); i++) {
							try {
								Map<String, String> map = new HashMap<String, String>();
									JSONObject item = json.getJSONObject(i);
									
									/*-----------------------用户头像------------------*/
									String thumb = item.getString("face");
									map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
									// A cached avatar file is used directly; otherwise the row
									// gets the remote url and the placeholder noimg.gif as face.
									if(!new File(map.get("file")).exists()){					
										map.put("url", String.format("http://www.food-portal.example/%s", thumb));
										map.put("face", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
									}else {
										map.put("face", map.get("file"));
									}					
									/*-----------------------用户信息------------------*/
									map.put("uid", item.getString("uid"));
									map.put("name", item.getString("name"));
									map.put("point", item.getString("point1"));

									Message msg = new Message();
									msg.arg1 = 1;
									msg.arg2 = g;
									msg.obj = map;
									myHandler.sendMessage(msg);
								
							}catch(JSONException e){
								// A malformed user entry is logged and skipped; the rest of the
								// page still loads.
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						// With pagesize 10, a page of 7 users ends the list; a final page of
						// exactly 10 needs one more request whose empty reply ends it.
						if(json.length()<pagesize){
							Message msg = new Message();
							msg.arg1 = 2;
							msg.arg2 = g;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = g;
					myHandler.sendMessage(msg);
				}
				// Only the worker of the current tab clears isloading. A slow old-tab worker that
				// finishes late cannot reopen loading while the new tab's request is still
				// running.
				if (g == gen) isloading = false;
			}
		}).start();
	}
}
