/*
 * Shows a paged list of shops added by one user, whose id comes from the "uid" extra. getDataList
 * runs on a worker thread and posts fixed zero filters, the uid, the page and the device
 * coordinates. It turns each JSON item into a row map and posts it to myHandler, which adds it to
 * the adapter on the main thread. When scrolling comes to rest on the footer, the next page loads;
 * a short or empty page removes the footer and shows an end notice. There is a single list with no
 * tabs, so no generation count is kept.
 */
package belvitec.mobile.member;

import android.app.Activity;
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
import belvitec.mobile.adapter.ShopAdapter;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 商户
 */
public class Shops extends Activity implements OnClickListener, OnScrollListener, Handler.Callback{
	private int uid=89;
	private ListView listview;
	SimpleAdapter adapter;
	private LinearLayout footv;
	private Handler myHandler = new Handler(this);
	private boolean isloading = false;
	private int page = 1;
	private int pagesize = 10;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_shops);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Requires the intent to carry extras with "uid"; comparing it to Util.Uid picks the own
        // or friend's title.
        uid=this.getIntent().getExtras().getInt("uid");
        
        ((TextView)findViewById(R.id.menu_text)).setText(uid==Util.Uid?"我添加的商户":"好友添加的商户");
        
        footv=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
		adapter=new ShopAdapter(this);
		listview=(ListView)findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		// Added before setAdapter so the list wraps the adapter with it. The footer sits at
		// position adapter.getCount() and works as the load-more trigger.
		listview.addFooterView(footv, null, true);
		listview.setAdapter(adapter);

        findViewById(R.id.menu_back).setOnClickListener(this);
        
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
    	}
    	
    }
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==SCROLL_STATE_IDLE && !isloading){
			// Matches when the footer, at position adapter.getCount(), is the last visible row
			// after scrolling stops; once the footer is removed, paging ends.
			if(view.getLastVisiblePosition()==adapter.getCount()){
				page++;
				getDataList();
			}
		}
	}
	/**
	 * Runs on the main thread that created myHandler. arg1 1 adds one row; arg1 2 removes the
	 * footer and shows the end notice.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
		case 1:
			adapter.addObject((Map<String, String>)msg.obj);
			break;
		case 2:
			listview.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		}
		return false;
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
		Runnable task = new Runnable() {
			public void run() {
				Map<String, Object> postmap = Util.getMobile();
				// Read on the worker thread; location[0] is sent as lat and location[1] as lng.
				double[] location=Location.getBaiDuLocation(Shops.this);
				// The area, category and order values are fixed at "0" for every request.
				postmap.put("aid", "0");
				postmap.put("catid", "0");
				postmap.put("order", "0");
				postmap.put("uid", uid);
				postmap.put("page", page);
				postmap.put("pagesize", pagesize);
				postmap.put("lat", location[0]);
				postmap.put("lng", location[1]);
				String jsonstr = new HttpClient().getHtml(Util.user_shop, "utf-8", postmap);
				if (jsonstr != null && !jsonstr.equals("")) {
					try {
						JSONArray json=new JSONArray(jsonstr);
						String path;
						float sort;
						Sqlite3 db=new Sqlite3(Util.dbfile);
						for (int i = 0; i < json.length(); i++) {
							try {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject item = json.getJSONObject(i);
								// avgsort is used as it stands, not halved; a non-numeric value
								// throws NumberFormatException and skips the row.
								sort=Float.parseFloat(item.getString("avgsort"));
								path=item.getString("thumb");
								map.put("file", String.format("%s/%s", Util.getAppPath(),path));
								if(!new File(map.get("file")).exists()){
									map.put("url", String.format("http://www.foodsite.example/%s", path));
									map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else
									map.put("logo", map.get("file"));
								map.put("sid", item.getString("sid"));
								map.put("name", item.getString("name"));
								// Star slot k gets start_02 when sort >= k, start_01 when sort is
								// above k-1, and start_00 otherwise. avgsort 4.2 gives start_02 in
								// slots 1–4 and start_01 in slot 5.
								map.put("start1", String.format("%d",sort>=1.0?R.drawable.start_02:sort>0?R.drawable.start_01:R.drawable.start_00));
								map.put("start2", String.format("%d",sort>=2.0?R.drawable.start_02:sort>1?R.drawable.start_01:R.drawable.start_00));
								map.put("start3", String.format("%d",sort>=3.0?R.drawable.start_02:sort>2?R.drawable.start_01:R.drawable.start_00));
								map.put("start4", String.format("%d",sort>=4.0?R.drawable.start_02:sort>3?R.drawable.start_01:R.drawable.start_00));
								map.put("start5", String.format("%d",sort>=5.0?R.drawable.start_02:sort>4?R.drawable.start_01:R.drawable.start_00));
								map.put("price", item.getString("avgprice"));
								map.put("lat", item.getString("map_lat"));
								map.put("lng", item.getString("map_lng"));
								map.put("tel", item.getString("c_dianhua"));
								// The distance is taken from the response as it stands rather than
								// computed on the device.
								map.put("juli", item.getString("juli"));
								Message msg=new Message();
								msg.arg1=1;
								msg.obj=map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						// A page shorter than pagesize, for example 3 rows of 10, posts the end
						// message after its rows.
						if(json.length()<pagesize){
							Message msg=new Message();
							msg.arg1=2;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg=new Message();
					msg.arg1=2;
					myHandler.sendMessage(msg);
				}
				// Cleared on every path, including a malformed response, so a later scroll can
				// load again.
				isloading = false;
			}
		};
		new Thread(task).start();
	}
}
