/*
 * Lists nearby coupons one page at a time. getData fetches a JSON page on a worker thread, caches
 * each coupon and its shop in the local SQLite file, and posts each row map to myHandler;
 * handleMessage then appends the row to the adapter on the UI thread. Stopping the scroll with the
 * loading footer in view requests the next page, and a short page or empty response removes the
 * footer. A timer shows a popup with the stored address after 500 ms, and a Baidu LocationClient
 * keeps updating that address in the popup and in sc_config.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.YouHuiAdapter;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class FuJin extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Handler.Callback {
	private ListView listview;
	private View menuView;
	private YouHuiAdapter adapter;
	/**
	 * Created on the UI thread with this activity as callback, so handleMessage runs where adapter
	 * and view changes are allowed. The timer and worker threads only send messages to it.
	 */
	private Handler myHandler = new Handler(this);
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	/**
	 * Opened in onCreate and closed in onDestroy; the popup and the location listener use it.
	 * getData opens its own instance instead.
	 */
	private Sqlite3 db;
	/**
	 * Index 0 is sent as lat and index 1 as lng. It is set once in onCreate, and later location
	 * fixes do not change it.
	 */
	private double[] local;
	private LinearLayout footv;

	/**
	 * While true, onScrollStateChanged starts no further page fetch.
	 */
	private boolean isloading = false;
	/**
	 * Set in onDestroy, so a timer message that arrives later builds no popup on the gone window
	 * and reads no closed db.
	 */
	private boolean destroyed = false;
	/**
	 * Page number sent to the server, starting at 1 and incremented before each extra fetch. A
	 * page holding fewer than pagesize entries ends the list.
	 */
	private int page = 1;
	private int pagesize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws; the custom
		// title layout is installed right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		local = Location.getBaiDuLocation(this);

		db = new Sqlite3(Util.dbfile);

		((TextView) findViewById(R.id.menu_title)).setText("附近优惠");
		findViewById(R.id.menu_share)
				.setBackgroundResource(R.drawable.ico_list01);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.bar1).setVisibility(View.GONE);// 初始化状态

		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);
		listview = (ListView) findViewById(R.id.listview1);
		// The footer is added before setAdapter, as Android before 4.4 requires. Rows keep
		// positions 0 to getCount()-1, and the footer sits at getCount().
		listview.addFooterView(footv, null, true);
		adapter = new YouHuiAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);
		// The popup is shown from a delayed message rather than here, because a PopupWindow cannot
		// be shown during onCreate, before the window has a token.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				myHandler.sendMessage(msg);
			}
		}, 500);

		// Page 1 starts loading immediately, in parallel with the 500 ms timer.
		getData();

		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		// Asks for a fix every 5000 ms, and each one reaches MyLocationListener.
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setPoiNumber(5);
		option.setPoiDistance(1000);
		option.setPoiExtraInfo(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		// With a network connection an online fix is requested; without one, an offline fix.
		if (Common.readNetWorkState(this)) {
			mLocationClient.requestLocation();
		} else {
			mLocationClient.requestOfflineLocation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before db.close, so a popup message handled later skips its db read.
		destroyed = true;
		db.close();

		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case 1:
			if (destroyed) {
				break;
			}
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuView = inflater.inflate(R.layout.menu_location, null);
			// 设置定位地址
			((TextView) menuView.findViewById(R.id.menu_local_text))
					.setText(db.getRow(
							"select c_value from sc_config where c_key='address'",
							0));

			PopupWindow popup = new PopupWindow(menuView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popup.showAtLocation((View) findViewById(R.id.list1),
					Gravity.BOTTOM, 0, 0);
			break;
		case 2:
			// Rows are appended in the order the worker sends them, which is the JSON array order.
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 3:
			// Once the footer is gone, the last visible position can reach only getCount()-1.
			// onScrollStateChanged then never matches again, so paging stops.
			listview.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		}
		// Returning false lets Handler also call its own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			// The share button switches to FuJin2 and closes this list.
			startActivity(new Intent(this, FuJin2.class));
			finish();
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) parent
				.getItemAtPosition(position);
		// The loading footer has no row map.
		if (map == null) {
			return;
		}
		Intent intent = new Intent(this, Info.class);
		// "cid" holds the JSON "couponid"; Info receives it as an int extra.
		intent.putExtra("cid", Integer.parseInt(map.get("cid")));
		startActivity(intent);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// Example: with 10 rows, positions 0–9 are rows and 10 is the footer. When the list
			// stops with position 10 visible, 10 equals getCount(), so page becomes 2 and the next
			// page loads.
			if (!isloading && view.getLastVisiblePosition() == adapter.getCount()) {
				page++;
				getData();
			}
		}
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

	private void getData() {
		new Thread(new Runnable() {
			public void run() {
				isloading = true;
				// Util.getMobile supplies the base parameters; location, coupon type 1, city, page
				// and page size are added to them.
				Map<String, Object> params = Util.getMobile();
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				params.put("idtype", 1);// 1优惠卷
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize", pagesize);
				String html = new HttpClient().getHtml(Util.couponurl, "utf-8",
						params);
				// A null or empty response is treated as the end of the list and removes the
				// footer.
				if (html != null && !html.equals("")) {
					try {
						JSONArray json = new JSONArray(html);
						// The worker uses its own Sqlite3 connection and closes it after the loop.
						Sqlite3 db = new Sqlite3(Util.dbfile);
						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject item = json.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								// 本地是否有图片
								String thumb = item.getString("thumb");
								// The image path is the app path plus "thumb". If that file is
								// missing, the row gets a download "url" and the bundled noimg.gif
								// as a placeholder "thumb"; otherwise "thumb" is the local file.
								map.put("file", String.format("%s/%s",
										Util.getAppPath(), thumb));
								File file = new File(map.get("file"));
								if (!file.exists()) {
									map.put("url", String.format(
											"http://www.shop.example/%s", thumb));// 图片网络地址
									map.put("thumb", String.format(
											"%s/uploads/noimg.gif",
											Util.getAppPath()));// 默认图片
								} else {
									map.put("thumb", map.get("file"));
								}
								// 优惠卷内容
								map.put("cid", item.getString("couponid"));
								map.put("title", item.getString("name"));
								map.put("info", item.getString("des"));
								map.put("time", item.getString("endtime"));
								map.put("juli", item.getString("juli"));

								// Each row is posted as soon as it is parsed and before its save,
								// so rows appear one by one.
								Message msg = new Message();
								msg.arg1 = 2;
								msg.obj = map;
								myHandler.sendMessage(msg);

								save(item, db);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						// Example: with pagesize 10, a 7-entry array sends arg1 3 and ends paging,
						// while 10 entries keep the footer. The count includes entries that were
						// skipped.
						if (json.length() < pagesize) {
							Message msg = new Message();
							msg.arg1 = 3;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				} else {
					Message msg = new Message();
					msg.arg1 = 3;
					myHandler.sendMessage(msg);
				}
				// Reached on every path, including a failed parse, so scrolling can request again.
				isloading = false;
			}
		}).start();
	}

	// Escapes single quotes for use inside a quoted SQL string literal
	private static String sqlText(String value) {
		// Example: it's becomes it''s, which SQLite reads back as one quote inside '...'. Null
		// stays null and formats as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Inserts or updates the coupon in sc_coupon keyed by couponid, then its shop in sc_shops
	 * keyed by sid. The positional insert relies on sc_coupon having eight columns in the order
	 * cid, subject, info, thumb, picture, endtime, sid, posttime.
	 */
	private void save(JSONObject item, Sqlite3 db) {
		try {
			int cid = item.getInt("couponid");
			int sid = item.getInt("sid");
			String time = item.getString("dateline");
			Map<String, String> map = db.getRow(String.format(Locale.CHINA,
					"select posttime from sc_coupon where cid=%d", cid));
			String sql;
			if (map == null) {
				sql = String
						.format(Locale.CHINA,
								"insert into sc_coupon values (%d,'%s','%s','%s','%s','%s',%d,'%s')",
								cid, sqlText(item.getString("des")),
								sqlText(item.getString("content")),
								sqlText(item.getString("thumb")),
								sqlText(item.getString("picture")),
								sqlText(item.getString("endtime")), sid, sqlText(time));
				db.exec(sql);
			} else {
				// A coupon whose stored posttime equals "dateline" returns here, so its shop row
				// is not touched either.
				if (map.get("posttime").equals(time)) {// 不需要更新
					return;
				}
				sql = String
						.format(Locale.CHINA,
								"update sc_coupon set subject='%s',info='%s',thumb='%s',picture='%s',endtime='%s',sid=%d,posttime='%s' where cid=%d",
								sqlText(item.getString("des")),
								sqlText(item.getString("content")),
								sqlText(item.getString("thumb")),
								sqlText(item.getString("picture")),
								sqlText(item.getString("endtime")), sid, sqlText(time), cid);
				db.exec(sql);
			}

			// The shop row is upserted only for a new or changed coupon.
			map = db.getRow(String.format(Locale.CHINA,
					"select * from sc_shops where sid=%d", sid));
			if (map == null) {
				sql = String
						.format(Locale.CHINA,
								"insert into sc_shops (sid,aid,catid,name,subname,c_dianhua,c_xxdizhi,avgsort,map_lng,map_lat) values (%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s')",
								sid, item.getInt("aid"), item.getInt("catid"), sqlText(item.getString("name")),
								sqlText(item.getString("subname")),
								sqlText(item.getString("c_dianhua")),
								sqlText(item.getString("c_xxdizhi")),
								sqlText(item.getString("avgsort")),
								sqlText(item.getString("map_lng")),
								sqlText(item.getString("map_lat")));
				db.exec(sql);
			} else {
				sql = String
						.format(Locale.CHINA,
								"update sc_shops set name='%s',subname='%s',c_dianhua='%s',c_xxdizhi='%s',avgsort='%s',map_lng='%s',map_lat='%s' where sid=%d",
								sqlText(item.getString("name")),
								sqlText(item.getString("subname")),
								sqlText(item.getString("c_dianhua")),
								sqlText(item.getString("c_xxdizhi")),
								sqlText(item.getString("avgsort")),
								sqlText(item.getString("map_lng")),
								sqlText(item.getString("map_lat")), sid);
				db.exec(sql);
			}
		} catch (JSONException e) {
			// A missing shop field aborts after the coupon row has already been written, which
			// then stays.
			Log.e(Util.tag, e.getMessage());
		}
	}

	/**
	 * 实现实时位置回调监听
	 */
	class MyLocationListener implements BDLocationListener {

		/**
		 * GPS fixes are only printed. Network fixes update the popup text and the stored address
		 * that the next popup reads.
		 */
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
				System.out.println(String
						.format("gps:%s\t%s", location.getSpeed(),
								location.getSatelliteNumber()));
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
				// menuView stays null until the timer popup has been built.
				if (menuView != null) {
					((TextView) menuView.findViewById(R.id.menu_local_text))
							.setText(location.getAddrStr());
				}

				db.exec(String
						.format("update sc_config set c_value='%s' where c_key='address'",
								sqlText(location.getAddrStr())));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
