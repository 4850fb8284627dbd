/*
 * Lists the signed-in user's friends in two tabs, "guanz" and "fans", and returns the tapped
 * friend to the caller. getDataList loads one page on a worker thread and posts each row map to
 * myHandler, which adds it to the single adapter on the main thread. When scrolling comes to rest
 * on the footer, the next page loads. A tab click clears the adapter, resets page and bumps gen so
 * late rows of the other tab are dropped. onItemClick puts the row's name and uid into the result
 * intent and finishes.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.UserFriend;

import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 选择好友
 */
public class SelectFriend extends Activity implements OnClickListener, OnScrollListener, Handler.Callback,OnItemClickListener{
	private ListView listview;
	SimpleAdapter adapter;
	private LinearLayout footv;
	private Handler myHandler = new Handler(this);
	private boolean isloading = false;
	private int page = 1;
	private int pagesize = 10;
	/**
	 * Sent as the request "type"; the shop button selects "guanz" and the meishi button selects
	 * "fans".
	 */
	private String idtype="guanz";
	/**
	 * Counts tab switches. A worker posts its rows with the count it was started under, and the
	 * handler drops those of an earlier tab.
	 */
	private volatile int gen = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_friend);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ((TextView)findViewById(R.id.menu_text)).setText("我的好友");
        
        footv=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
        
		// Built without a row layout argument and kept for both tabs; a tab switch clears it
		// instead of replacing it.
		adapter=new UserFriend(this);
		listview=(ListView)findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		listview.setOnItemClickListener(this);
		// Added before setAdapter so the list wraps the adapter with it. Its data is null, which
		// onItemClick relies on.
		listview.addFooterView(footv, null, true);
		listview.setAdapter(adapter);
		
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.shop).setOnClickListener(this);
        findViewById(R.id.meishi).setOnClickListener(this);
        
		getDataList();
    }
	
	public void onClick(View v) {
		TextView tv;
		switch(v.getId()){
		case R.id.meishi:
			// A click on the tab already shown does nothing.
			if(!idtype.equals("fans")){
				page=1;
				tv=(TextView)findViewById(R.id.shop);
				tv.setTextColor(getResources().getColor(R.color.blank));
				tv=(TextView)findViewById(R.id.meishi);
				tv.setTextColor(getResources().getColor(R.color.user_review_focus));
				idtype="fans";
				// Cleared before gen++ and the reload so the old tab's rows disappear at once.
				// setAdapter is not called again because the same adapter stays attached.
				adapter.clear();
				gen++;
				// Re-added only when an earlier end message removed it, so the footer never
				// appears twice.
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				getDataList();
			}
			break;
		case R.id.shop:
			if(!idtype.equals("guanz")){
				page=1;
				tv=(TextView)findViewById(R.id.shop);
				tv.setTextColor(getResources().getColor(R.color.user_review_focus));
				tv=(TextView)findViewById(R.id.meishi);
				tv.setTextColor(getResources().getColor(R.color.blank));
				idtype="guanz";
				adapter.clear();
				gen++;
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				getDataList();
			}
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		}
		
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==SCROLL_STATE_IDLE && !isloading){
			// Matches only when the footer at position adapter.getCount() is the last visible row.
			// After the footer is removed, paging stops.
			if(view.getLastVisiblePosition()==adapter.getCount()){
				page++;
				getDataList();
			}
		}
	}
	/**
	 * Runs on the main thread that created myHandler. arg1 1 adds one row; arg1 2 only drops the
	 * footer, with no message shown. arg2 is the tab count the worker was started under.
	 */
	public boolean handleMessage(Message msg) {
		if (msg.arg2 != gen) return false;
		switch(msg.arg1){
		case 1:
			adapter.addObject((Map<String, String>)msg.obj);
			break;
		case 2:
			listview.removeFooterView(footv);
			break;
		}
		// Returning false passes the message on to the Handler's own handleMessage, which does
		// nothing for this plain Handler.
		return false;
	}
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Tapping the footer gives null here, because it was added with null data; in that case
		// the method returns without setting a result.
		Map<String, String> map=(Map<String, String>)parent.getItemAtPosition(position);
		if (map == null) return;
		Intent i=new Intent();
		i.putExtra("name", map.get("name"));
		// The uid string from the server is parsed into an int extra for the caller.
		i.putExtra("uid", Integer.parseInt(map.get("uid")));
		// Sets RESULT_OK with name and uid; finish then returns control to the activity that
		// started this one.
		setResult(Activity.RESULT_OK,i);
		finish();
	}
	protected void onResume() {
		super.onResume();
		// 在百度移动统计中添加这句接口即可
		com.baidu.mobstat.StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		// 在百度移动统计中添加这句接口即可
		com.baidu.mobstat.StatService.onPause(this);
	}
	private void getDataList() {
		isloading = true;
		final int g = gen;
		Runnable task = new Runnable() {
			public void run() {
				Map<String, Object> postmap = Util.getMobile();
				// Always posts the signed-in Util.Uid; the review list instead posts the uid
				// passed in.
				postmap.put("uid", Util.Uid);
				postmap.put("type", idtype);
				postmap.put("page", page);
				postmap.put("pagesize", pagesize);
				String jsonstr = new HttpClient().getHtml(Util.user_friend, "utf-8", postmap);
				if (jsonstr != null && !jsonstr.equals("")) {
					try {
						JSONArray json=new JSONArray(jsonstr);
						String face;
						Sqlite3 db=new Sqlite3(Util.dbfile);
						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject item=json.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								face=item.getString("face");
								// A local face image is used directly when its file exists.
								// Otherwise "url" gets the remote address and "face" gets the
								// noimg.gif placeholder.
								map.put("file", String.format("%s/%s", Util.getAppPath(),face));
								if(!new File(map.get("file")).exists()){
									map.put("url", String.format("http://www.foodsite.example/%s", face));
									map.put("face", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else
									map.put("face", map.get("file"));
								map.put("uid", item.getString("uid"));
								map.put("name", item.getString("name"));
								// The server field point1 is stored under the key "point".
								map.put("point", item.getString("point1"));
								Message msg=new Message();
								msg.arg1=1;
								msg.arg2=g;
								msg.obj=map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg=new Message();
					msg.arg1=2;
					msg.arg2=g;
					myHandler.sendMessage(msg);
				}
				// Cleared on every path, including a malformed response, so scrolling can request
				// again; a worker of an earlier tab leaves it to the current one.
				if (g == gen) isloading = false;
			}
		};
		new Thread(task).start();
	}
	
}
