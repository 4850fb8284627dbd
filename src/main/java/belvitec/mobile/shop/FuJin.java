/*
 * Shows shops near the device in a paged list, fetching each page of the search-by-location
 * endpoint on a worker thread and passing every parsed shop, plus an end-of-list signal, to the
 * main thread through one Handler keyed on arg1. The coordinates are read once in onCreate and
 * reused for every page. A Baidu LocationClient runs alongside and writes network fixes to the
 * sc_config address row. Half a second after start, a popup at the screen bottom shows that stored
 * address. Scrolling onto the footer asks for the next page, and isloading keeps the scroll path
 * from starting a fetch while one runs.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddShop;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopAdapter;
import belvitec.mobile.member.Login;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class FuJin extends Activity implements OnClickListener, OnScrollListener,Callback{

	private ShopAdapter adapter;
	private Handler myHandler = new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	/**
	 * Loading row kept as the list footer. Its position equals adapter.getCount(), which the
	 * scroll handler uses as the trigger, and it is removed once the end is reached.
	 */
	private LinearLayout footv;
	private ListView listView;
	/**
	 * Two values read once in onCreate: index 0 is sent as lat and index 1 as lng on every page
	 * request.
	 */
	private double[] local;
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	/**
	 * Stays null until the delayed popup is built, so the location listener only updates the popup
	 * text after that.
	 */
	private View menuView;
	/**
	 * Opened when the activity is constructed and closed in onDestroy.
	 */
	private Sqlite3 db = new Sqlite3(Util.dbfile);
	/**
	 * Volatile because the worker thread clears it while the main thread reads it in the scroll
	 * handler.
	 */
	private volatile boolean isloading = false;
	/**
	 * Page number starting at 1. It is only ever increased, and the worker reads it when it runs,
	 * not when it is started.
	 */
	private int page = 1;
	private int pagesize = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.shopfj);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		local = Location.getBaiDuLocation(this);
		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView) findViewById(R.id.menu_title)).setText("附近商户");
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_add_shop);
		findViewById(R.id.menu_share).setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);
		adapter = new ShopAdapter(this);
		listView = (ListView) findViewById(R.id.shop_listview);
		listView.setOnScrollListener(this);
		listView.addFooterView(footv, null, true);
		listView.setAdapter(adapter);
		// The first page loads at once with the snapshot coordinates, without waiting for a fix
		// from the LocationClient.
		fillAdapter();
		// Fires once, after 500 ms, on a timer thread. It only posts arg1 1, so the popup is built
		// on the main thread in handleMessage.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				myHandler.sendMessage(msg);
			}

		}, 500);
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps		
		option.setAddrType("all");// 返回的定位结果包含地址信息		
		option.setCoorType("bd09ll");// 设置坐标类型		
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间	为5000ms		
		option.disableCache(true);// 禁止启用缓存定位		
		option.setPoiNumber(5);// 最多返回POI个数	
		option.setPoiDistance(1000); // poi查询距离		
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息		
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		// A network fix is requested when a network is available, otherwise an offline fix is
		// requested.
		if(Common.readNetWorkState(this))
		{
			mLocationClient.requestLocation();
		}else{
			mLocationClient.requestOfflineLocation();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// The database is closed first, so the location client must be stopped in the same call or
		// a late network fix would write to a closed handle.
		db.close();
		// 退出时销毁定位
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

	// 把单引号加倍，使值可放进SQL字符串字面量
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien. Null stays null, and %s then formats it as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 定位SDK监听函数
	 * 
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null){
				return;
			}
			// A GPS fix is only printed. Only a network fix updates the popup and the stored
			// address.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
				System.out.println(String.format("gps:%s\t%s", location.getSpeed(),location.getSatelliteNumber()));
			}else if(location.getLocType() == BDLocation.TypeNetWorkLocation)// 网络定位结果
			{
				if (menuView != null)
					((TextView) menuView.findViewById(R.id.menu_local_text)).setText(location.getAddrStr());
				// Stored so that the next time this screen opens, the popup shows this address.
				db.exec(String.format("update sc_config set c_value='%s' where c_key='address'", escapeSql(location.getAddrStr())));
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			// A Uid of 0 opens Login and a positive Uid opens AddShop. Any other value opens
			// neither.
			if(Util.Uid == 0)
			{
				startActivity(new Intent(this,Login.class));
			}
			if (Util.Uid > 0) {
				startActivity(new Intent(this, AddShop.class));
			}
			break;		
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE  && !isloading)
		{
			// With 10 shops loaded the footer sits at position 10, so the check matches only when
			// the footer is on screen. After removeFooterView the last position is 9, and no
			// further pages load.
			if(view.getLastVisiblePosition() == adapter.getCount())
			{
				page++;
				fillAdapter();
			}
		}
	}
	
	/**
	 * Fetches one page on a new thread and posts each shop as its own message. A reply shorter
	 * than pagesize, or an empty one, ends the list; an unparsable reply is only logged and leaves
	 * the footer in place. A shop with a missing field or a rating that is not a number is skipped.
	 */
	private void fillAdapter() {
		// Set before the worker starts and cleared by it, so the scroll handler starts no second
		// page while this one runs.
		isloading = true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Request parameters start from Util.getMobile(), then add city, coordinates and
				// paging.
				Map<String, Object> map = Util.getMobile();
				map.put("city_id", Util.city);
				map.put("lat", local[0]);
				map.put("lng", local[1]);
				map.put("page", page);
				map.put("pagesize", pagesize);
				map.put("lat", local[0]);
				map.put("lng", local[1]);
				String html =new HttpClient().getHtml(Util.searchByLocat,"utf-8",map);
				// A null or empty reply is treated like a short page and ends the list.
				if(html != null && !html.equals("")){
					try {
						JSONArray json = new JSONArray(html);
						for(int i=0;i<json.length();i++){							
							try {
								JSONObject jsonobj = json.getJSONObject(i);
								Map<String,String> item = new HashMap<String,String>();
								// The rating is halved before being mapped onto five star slots.
								float avgsort = Float.parseFloat(jsonobj.getString("avgsort")) / 2;
								String thumb = jsonobj.getString("thumb");
								String name = jsonobj.getString("name");
								String subname = jsonobj.getString("subname");
								// The thumbnail is looked up under the app path. If the file is
								// absent, the item gets a download url and the noimg.gif
								// placeholder as logo; otherwise the local file is the logo.
								item.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
								if(!new File(item.get("file")).exists())
								{
									item.put("url", String.format("http://www.images.example/%s", thumb));
									item.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else{
									item.put("logo", item.get("file"));
								}
								item.put("sid", jsonobj.getString("sid"));
								// For example, name Cafe with subname North becomes Cafe(North).
								if(!subname.equals("")){
									name = String.format("%s(%s)", name, subname);
								}
								
								item.put("name",name);
								// Each slot stores a drawable id as a decimal string. For avgsort
								// 7 → 3.5: slots 1 to 3 get start_02, slot 4 gets start_01 because
								// 3.5 > 3, and slot 5 gets start_00.
								item.put("start1", String.format("%d",avgsort>=1 ? R.drawable.start_02 : (avgsort > 0 ? R.drawable.start_01 : R.drawable.start_00)));
								item.put("start2", String.format("%d",avgsort>=2 ? R.drawable.start_02 : (avgsort > 1 ? R.drawable.start_01 : R.drawable.start_00)));
								item.put("start3", String.format("%d",avgsort>=3 ? R.drawable.start_02 : (avgsort > 2 ? R.drawable.start_01 : R.drawable.start_00)));
								item.put("start4", String.format("%d",avgsort>=4 ? R.drawable.start_02 : (avgsort > 3 ? R.drawable.start_01 : R.drawable.start_00)));
								item.put("start5", String.format("%d",avgsort>=5 ? R.drawable.start_02 : (avgsort > 4 ? R.drawable.start_01 : R.drawable.start_00)));
								item.put("price", jsonobj.getString("avgprice"));
								item.put("lat", jsonobj.getString("map_lat"));
								item.put("lng", jsonobj.getString("map_lng"));
								item.put("tel", jsonobj.getString("tel"));
								item.put("juli", jsonobj.getString("juli"));
								Message msg = new Message();
								msg.arg1 = 2;
								msg.obj = item;
								// One message per shop, so rows appear one at a time as the main
								// thread drains the queue.
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
							
						}
						// For example, 7 shops on a 10-row page send the end message after those 7
						// item messages, because the queue keeps their order.
						if(json.length()<pagesize){
							Message msg = new Message();
							msg.arg1 = 3;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg = new Message();
					msg.arg1 = 3;
					myHandler.sendMessage(msg);
				}
				// Cleared on every path, including a parse failure. The next idle scroll onto the
				// footer then asks for the following page number.
				isloading = false;
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread, since myHandler was created there.
		switch (msg.arg1) {
		case 1:
			if(destroyed) break;//本页已销毁时不再弹出地址栏
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
	        menuView = inflater.inflate(R.layout.menu_location, null);  
			((TextView) menuView.findViewById(R.id.menu_local_text)).setText(db.getRow("select c_value from sc_config where c_key='address'", 0));
	        PopupWindow mPopupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,  
	                LayoutParams.WRAP_CONTENT);  
	        // Anchored to the root layout of this screen and shown along its bottom edge.
	        mPopupWindow.showAtLocation((View) findViewById(R.id.shopfj),  
	                Gravity.BOTTOM, 0, 0);  
			break;
		case 2:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 3:
			// Removing the footer also stops further page loads, because the scroll check can no
			// longer match.
			listView.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics are reported in pairs, together with onPause.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
