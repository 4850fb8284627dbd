/*
 * Shows a paged list of one user's reviews in two tabs, whose type string ("shop" or "meishi") is
 * posted with each request. onCreate reads the user id from the intent and starts the first load.
 * getDataList fetches one page on a worker thread, turns each JSON item into a row map and posts
 * it to myHandler, whose handleMessage adds it to the adapter on the main thread. A list footer is
 * the load-more trigger: when scrolling comes to rest on it, page goes up and the next page loads,
 * and an end message removes it. A tab click resets page, swaps the adapter and bumps gen so rows
 * from the previous tab are dropped.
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
import belvitec.mobile.adapter.UserReview;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Location;
import nortetia.java.net.HttpClient;

/**
 * 点评
 */
public class Review extends Activity implements OnClickListener, OnScrollListener, Handler.Callback{
	/**
	 * Overwritten in onCreate from the "uid" extra before any request is made; it is posted as the
	 * user whose reviews are listed.
	 */
	private int uid=89;
	private ListView listview;
	SimpleAdapter adapter;
	private LinearLayout footv;
	private Handler myHandler = new Handler(this);
	/**
	 * Set when a load starts and cleared by the worker; while it is set, onScrollStateChanged
	 * starts no further page.
	 */
	private boolean isloading = false;
	/**
	 * One-based page number sent with each request; scrolling increments it and a tab switch
	 * resets it to 1.
	 */
	private int page = 1;
	/**
	 * Rows asked for per page; a page shorter than this ends the list.
	 */
	private int pagesize = 10;
	/**
	 * Sent as the request "type" and compared on tab clicks, so a click on the tab already shown
	 * does nothing.
	 */
	private String idtype="shop";
	/**
	 * Counts tab switches. A worker posts its rows with the count it was started under, and the
	 * handler drops those of an earlier tab.
	 */
	private volatile int gen = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_review);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getExtras() is dereferenced directly, so the starting intent must carry extras with
        // "uid". The title then reads as own or friend's reviews by comparing the id with
        // Util.Uid.
        uid=this.getIntent().getExtras().getInt("uid");
        
        ((TextView)findViewById(R.id.menu_text)).setText(uid==Util.Uid?"我的点评":"好友点评");
        
        footv=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
        
		// Starts on the shop row layout to match the initial idtype of "shop".
		adapter=new UserReview(this,R.layout.user_review_shop);
		listview=(ListView)findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		// The footer is added before setAdapter so the list wraps the adapter with it. It sits at
		// position adapter.getCount() and works as the load-more trigger.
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
			if(!idtype.equals("meishi")){
				page=1;
				tv=(TextView)findViewById(R.id.shop);
				tv.setTextColor(getResources().getColor(R.color.blank));
				tv=(TextView)findViewById(R.id.meishi);
				tv.setTextColor(getResources().getColor(R.color.user_review_focus));
				idtype="meishi";
				// Shop and dish reviews use different row layouts, so a tab switch builds a fresh
				// adapter rather than clearing the old one. page is reset to 1 first so the
				// request starts over, and the footer is put back if the other tab ended.
				adapter=new UserReview(this,R.layout.user_review_meishi);
				// Incremented before getDataList, which captures gen for its worker. The new load
				// is then tagged with the new count, and rows from a worker still running for the
				// old tab fail the check in handleMessage.
				gen++;
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				listview.setAdapter(adapter);
				// Runs even while a load for the old tab is in flight, because isloading is not
				// checked on this path.
				getDataList();
			}
			break;
		case R.id.shop:
			if(!idtype.equals("shop")){
				page=1;
				tv=(TextView)findViewById(R.id.shop);
				tv.setTextColor(getResources().getColor(R.color.user_review_focus));
				tv=(TextView)findViewById(R.id.meishi);
				tv.setTextColor(getResources().getColor(R.color.blank));
				idtype="shop";
				adapter=new UserReview(this,R.layout.user_review_shop);
				gen++;
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				listview.setAdapter(adapter);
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
			// The footer sits at position adapter.getCount(), for example 10 after one full page
			// of 10 rows, so this matches only when the list stops with the footer as the last
			// visible row.
			if(view.getLastVisiblePosition()==adapter.getCount()){
				page++;
				getDataList();
			}
		}
	}
	/**
	 * Runs on the main thread, which created myHandler. arg1 1 carries one row map; arg1 2 means
	 * no more rows. arg2 is the tab count the worker was started under.
	 */
	public boolean handleMessage(Message msg) {
		// Returning false lets the Handler's own handleMessage run too; myHandler is a plain
		// Handler built with this callback.
		if (msg.arg2 != gen) return false;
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
		// Captured on the main thread so that every message of this load carries the tab count it
		// began under.
		final int g = gen;
		Runnable task = new Runnable() {
			public void run() {
				// page and idtype are read when the worker runs, not when getDataList was called.
				Map<String, Object> postmap = Util.getMobile();
				postmap.put("uid", uid);
				postmap.put("type", idtype);
				postmap.put("page", page);
				postmap.put("pagesize", pagesize);
				String jsonstr = new HttpClient().getHtml(Util.user_review, "utf-8", postmap);
				if (jsonstr != null && !jsonstr.equals("")) {
					try {
						JSONArray json=new JSONArray(jsonstr);
						String name,subname;
						float sort;
						// Fetched once per page and reused for every row's distance.
						double[] location=Location.getBaiDuLocation(Review.this);
						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject item = json.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								name=item.getString("name");
								subname=item.getString("subname");
								// Items with "thumb" use avgsort halved as the star score, so
								// avgsort 7 gives 3.5. Items without it use "stars" as it stands
								// and carry price and the three sort values.
								if(item.has("thumb")){
									String thumb=item.getString("thumb");
									// If the image file exists under the app path it is shown
									// directly. Otherwise the row gets its remote address in "url"
									// and the noimg.gif placeholder as "thumb".
									map.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
									if(!new File(map.get("file")).exists()){
										map.put("url", String.format("http://www.foodsite.example/%s", thumb));
										map.put("thumb", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
									}else
										map.put("thumb", map.get("file"));
									map.put("title", item.getString("title"));
									sort=Float.parseFloat(item.getString("avgsort"))/2;
								}else{
									map.put("price", item.getString("price"));
									map.put("sort1", item.getString("sort1"));
									map.put("sort2", item.getString("sort2"));
									map.put("sort3", item.getString("sort3"));
									sort=Float.parseFloat(item.getString("stars"));
								}
								// Star slot k gets start_02 when sort >= k, start_01 when sort is
								// above k-1, and start_00 otherwise. For sort 3.5, slots 1–3 get
								// start_02, slot 4 gets start_01 and slot 5 gets start_00. The
								// resource ids are stored as decimal strings.
								map.put("start1", String.format("%d",sort>=1.0?R.drawable.start_02:sort>0?R.drawable.start_01:R.drawable.start_00));
								map.put("start2", String.format("%d",sort>=2.0?R.drawable.start_02:sort>1?R.drawable.start_01:R.drawable.start_00));
								map.put("start3", String.format("%d",sort>=3.0?R.drawable.start_02:sort>2?R.drawable.start_01:R.drawable.start_00));
								map.put("start4", String.format("%d",sort>=4.0?R.drawable.start_02:sort>3?R.drawable.start_01:R.drawable.start_00));
								map.put("start5", String.format("%d",sort>=5.0?R.drawable.start_02:sort>4?R.drawable.start_01:R.drawable.start_00));
								// An empty subname shows the name alone; otherwise name "A" with
								// subname "B" gives "A(B)".
								map.put("name", subname.equals("") ? name : String.format("%s(%s)", name, subname));
								map.put("info", item.getString("content"));
								map.put("time", item.getString("time"));
								// Passes the row's coordinates as lng, lat, then location[1],
								// location[0]; this is the same order in which Shops posts
								// location as lng and lat.
								map.put("juli",Util.getJuLi(Double.parseDouble(item.getString("map_lng")),
										Double.parseDouble(item.getString("map_lat")),
										location[1], location[0]));
								Message msg=new Message();
								msg.arg1=1;
								msg.arg2=g;
								msg.obj=map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						// A short page, for example 7 items when pagesize is 10, posts the end
						// message. Raw items are counted, so rows skipped by parse errors still
						// count toward the page.
						if(json.length()<pagesize){
							Message msg=new Message();
							msg.arg1=2;
							msg.arg2=g;
							myHandler.sendMessage(msg);
						}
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
