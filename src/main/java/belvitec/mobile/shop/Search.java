/*
 * Shows a paged list of shops found either by a search key or by a coordinate pair passed in the
 * launching intent. Each page is fetched on a worker thread from a remote search endpoint. Key
 * searches without network read the page from the local sc_shops table instead. Every shop becomes
 * a string map that is posted to myHandler and appended to the adapter on the main thread, and
 * fetched shops are written back into sc_shops, the table the offline query reads. Scrolling to
 * the footer while idle raises page and loads the next page; a short or empty page removes the
 * footer and stops paging.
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
import android.view.WindowManager;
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

public class Search extends Activity implements OnClickListener, Callback,
		OnScrollListener {

	private ListView listView;
	private ShopAdapter adapter;
	private LinearLayout footv;

	/**
	 * Created on the main thread while the activity is constructed, so messages sent from worker
	 * threads are handled on the main thread, where the adapter and list may be touched.
	 */
	private Handler myHandler = new Handler(this);

	/**
	 * One search mode is used: a non-empty key wins; otherwise lat and lng must both be non-zero.
	 */
	private String key = "";
	private double lat = 0;
	private double lng = 0;

	/**
	 * Blocks a second scroll-triggered load while one is running; set before a load starts, cleared
	 * by its worker thread.
	 */
	private volatile boolean isloading = false;
	/**
	 * Page number starting at 1, sent to the server and used for the offline row offset; it is
	 * raised before each further load.
	 */
	private int page = 1;
	private int pagesize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sp_search);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Assumes the intent carries extras; key, lat and lng decide the search mode below.
		key = getIntent().getExtras().getString("key");
		lat = getIntent().getExtras().getDouble("lat");
		lng = getIntent().getExtras().getDouble("lng");

		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share)
				.setBackgroundResource(R.drawable.menu_add_shop);
		findViewById(R.id.menu_share).setOnClickListener(this);

		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);
		((TextView) footv.findViewById(R.id.load_text)).setText("正在努力查询中，请稍后...");

		adapter = new ShopAdapter(this);
		listView = (ListView) findViewById(R.id.home_listview);

		listView.setOnScrollListener(this);
		// The footer sits after all adapter rows, at position getCount(), which is what
		// onScrollStateChanged tests to detect the end of the list.
		listView.addFooterView(footv, null, true);

		listView.setAdapter(adapter);

		// If there is no key and the coordinates are not both non-zero, nothing is loaded and the
		// footer stays.
		if (!key.equals("")) {
			((TextView) findViewById(R.id.menu_title)).setText(String.format(
					"搜索:%s", key));
			searchByKey(key);
		} else if (lat != 0 && lng != 0) {
			((TextView) findViewById(R.id.menu_title)).setText("摇一摇查询商户");
			searchByLocat(lat, lng);
		}

	}

	@Override
	public boolean handleMessage(Message msg) {

		// Message codes: 3 appends the shop map in obj, 4 ends paging. Returning false lets
		// Handler's own handleMessage run as well, which does nothing here.
		switch (msg.what) {
		case 3: // 数据追加
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) msg.obj;
			adapter.addObject(map);
			break;
		case 4:// 没有更多数据，移除加载更多控件
			// With the footer gone, the last visible position can no longer equal getCount(), so
			// no further page loads are triggered.
			listView.removeFooterView(footv);

			Dialog.messageBox(this, "后面没有了");
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:

			// Uid 0 opens login, a positive Uid opens the add-shop screen, and any other value
			// does nothing.
			if (Util.Uid == 0) {
				startActivity(new Intent(this, Login.class));
			}
			if (Util.Uid > 0) {
				startActivity(new Intent(this, AddShop.class));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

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
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Fires only when scrolling stops with the footer visible and no load running; with 10
		// rows the footer is at position 10, which equals getCount().
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isloading
				&& view.getLastVisiblePosition() == adapter.getCount()) {
			page++;
			// Key searches fall back to the local table when offline, run here on the main thread;
			// location searches always go to the network.
			if (!key.equals("")) {
				if (Common.readNetWorkState(this))
					searchByKey(key);
				else
					fillAdapterOffline();

			} else if (lat != 0 && lng != 0) {
				searchByLocat(lat, lng);
			}
		}

	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so a value fits inside a quoted SQL literal: O'Neil becomes
		// O''Neil; null passes through.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads one page of key matches from sc_shops, newest posttime first, and posts each row as a
	 * what=3 map, with juli set to '离线' in place of a distance. It runs on whichever thread calls
	 * it: the main thread from scrolling, the worker thread from searchByKey.
	 */
	private void fillAdapterOffline() {

		isloading = true;
		String sql = "select sid,name,thumb,avgsort,map_lat,map_lng,c_dianhua,avgprice from sc_shops where name like '%"
				+ escapeSql(key) + "%' order by posttime desc";

		// Row offset for the page: page 3 with pagesize 10 gives limit 20,10, which is rows 21 to
		// 30.
		int pagestat = (page - 1) * pagesize;

		sql = String.format(Locale.CHINA, "%s limit %d,%d", sql, pagestat,
				pagesize);

		Sqlite3 db = new Sqlite3(Util.dbfile);
		Cursor cur = db.query(sql);
		// A missing or closed cursor posts what=4, and so does a page shorter than pagesize.
		if (cur != null && !(cur.isClosed())) {
			while (cur.moveToNext()) {

				Map<String, String> map = new HashMap<String, String>();
				String thumb = cur.getString(2);
				map.put("sid", cur.getString(0));
				map.put("name", cur.getString(1));

				float sort;
				try {
					sort = Float.parseFloat(cur.getString(3));
				} catch (NumberFormatException e) {
					Log.e(Util.tag, e.getMessage());
					// A row whose avgsort is not a number is logged and left out of the list.
					continue;
				}

				// The stored avgsort is compared directly with the star thresholds. Star n is full
				// at sort >= n, half at sort > n-1, and empty otherwise; 2.5 gives full, full,
				// half, empty, empty. Each value is the drawable id written as decimal text.
				map.put("start1",
						String.format(
								"%d",
								(sort >= 1f ? R.drawable.start_02 : (sort > 0f ? R.drawable.start_01
										: R.drawable.start_00))));
				map.put("start2",
						String.format(
								"%d",
								(sort >= 2f ? R.drawable.start_02 : (sort > 1f ? R.drawable.start_01
										: R.drawable.start_00))));
				map.put("start3",
						String.format(
								"%d",
								(sort >= 3f ? R.drawable.start_02 : (sort > 2f ? R.drawable.start_01
										: R.drawable.start_00))));
				map.put("start4",
						String.format(
								"%d",
								(sort >= 4f ? R.drawable.start_02 : (sort > 3f ? R.drawable.start_01
										: R.drawable.start_00))));
				map.put("start5",
						String.format(
								"%d",
								(sort >= 5f ? R.drawable.start_02 : (sort > 4f ? R.drawable.start_01
										: R.drawable.start_00))));

				map.put("price", cur.getString(7));
				map.put("lat", cur.getString(4));
				map.put("lng", cur.getString(5));
				map.put("tel", cur.getString(6));
				map.put("juli", "离线");

				// The cached thumbnail under the app path is used when it exists; otherwise the
				// remote url for the thumb is recorded and the placeholder image becomes the logo.
				map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
				if (!new File(map.get("file")).exists()) {
					map.put("url", String.format("%s%s",
							"http://www.dining.example/", thumb));

					map.put("logo",
							String.format("%s/uploads/noimg.gif",
									Util.getAppPath()));

				} else {

					map.put("logo", map.get("file"));
				}

				Message msg = new Message();
				msg.what = 3;
				msg.obj = map;
				myHandler.sendMessage(msg);

			}

			// Fewer rows than pagesize marks the last page; the count includes rows skipped for a
			// bad rating.
			if (cur.getCount() < pagesize) {
				Message msg = new Message();
				msg.what = 4;
				myHandler.sendMessage(msg);
			}

			cur.close();

		} else {
			Message msg = new Message();
			msg.what = 4;
			myHandler.sendMessage(msg);
		}

		db.close();
		isloading = false;
	}

	/**
	 * Loads the next key-search page on a new thread; isloading is set before the thread starts so
	 * that a scroll cannot start a second load.
	 */
	private void searchByKey(final String key) {

		isloading = true;
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The device's own coordinates, not the ones from the intent, are sent with key
				// searches.
				double[] local = Location.getBaiDuLocation(Search.this);

				if (Common.readNetWorkState(Search.this)) {

					Map<String, Object> params = Util.getMobile();

					params.put("key", key);
					params.put("city_id", Util.city);
					params.put("page", page);
					params.put("pagesize", pagesize);
					// 百度GPS信息
					params.put("lat", local[0]);
					params.put("lng", local[1]);

					String html = new HttpClient().getHtml(Util.searchByKey, "utf-8",
							params);

					showData(html);

					isloading = false;
				} else {
					// Offline, the local table is read instead; fillAdapterOffline clears
					// isloading itself.
					fillAdapterOffline();
				}

			}
		}).start();

	}

	/**
	 * Works like searchByKey but sends the given coordinates and has no offline fallback.
	 */
	private void searchByLocat(final double lat, final double lng) {

		isloading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = Util.getMobile();

				params.put("city_id", Util.city);
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("page", page);
				params.put("pagesize", pagesize);

				String html = new HttpClient()
						.getHtml(Util.searchByLocat, "utf-8", params);
				showData(html);

				isloading = false;
			}
		}).start();

	}

	/**
	 * Parses a JSON array of shops, posts one what=3 map per shop, stores each shop in sc_shops
	 * and records the key. It posts what=4 when the page is short or the response is null or
	 * empty.
	 */
	private void showData(String html) {

		if (html != null && !html.equals("")) {
			try {
				// If the response is not a JSON array, only a log entry is written; no end message
				// is posted, so the footer stays and a later idle scroll requests another page.
				JSONArray json = new JSONArray(html);
				Sqlite3 db = new Sqlite3(Util.dbfile);

				for (int i = 0; i < json.length(); i++) {
					// A missing field or an unparsable rating skips only that shop; the rest of
					// the page is still shown.
					try {
						JSONObject item = json.getJSONObject(i);

						Map<String, String> map = new HashMap<String, String>();

						// The server's avgsort is halved before it is mapped to five stars:
						// avgsort 7 gives 3.5, which is three full stars, one half and one empty.
						float sort = Float.parseFloat(item.getString("avgsort")) / 2;

						String thumb = item.getString("thumb");
						String name = item.getString("name");
						String subname = item.getString("subname");

						map.put("file",
								String.format("%s/%s", Util.getAppPath(), thumb));
						if (!new File(map.get("file")).exists()) {
							map.put("url", String.format("%s%s",
									"http://www.dining.example/", thumb));
							map.put("logo",
									String.format("%s/uploads/noimg.gif",
											Util.getAppPath()));
						} else {
							map.put("logo", map.get("file"));
						}
						map.put("sid", item.getString("sid"));

						// A non-empty subname is added in parentheses: name Foo with subname Bar
						// is shown as Foo(Bar).
						if (!subname.equals(""))
							name = String.format("%s(%s)", name, subname);

						map.put("name", name);
						map.put("start1",
								String.format(
										"%d",
										(sort >= 1f ? R.drawable.start_02
												: (sort > 0f ? R.drawable.start_01
														: R.drawable.start_00))));
						map.put("start2",
								String.format(
										"%d",
										(sort >= 2f ? R.drawable.start_02
												: (sort > 1f ? R.drawable.start_01
														: R.drawable.start_00))));
						map.put("start3",
								String.format(
										"%d",
										(sort >= 3f ? R.drawable.start_02
												: (sort > 2f ? R.drawable.start_01
														: R.drawable.start_00))));
						map.put("start4",
								String.format(
										"%d",
										(sort >= 4f ? R.drawable.start_02
												: (sort > 3f ? R.drawable.start_01
														: R.drawable.start_00))));
						map.put("start5",
								String.format(
										"%d",
										(sort >= 5f ? R.drawable.start_02
												: (sort > 4f ? R.drawable.start_01
														: R.drawable.start_00))));

						map.put("price", item.getString("avgprice"));
						map.put("lat", item.getString("map_lat"));
						map.put("lng", item.getString("map_lng"));
						map.put("tel", item.getString("tel"));

						map.put("juli", item.getString("juli"));

						// Writes the shop into the local table before posting it, using time as
						// the freshness marker.
						syncSaveData(db, item.getString("sid"),
								item.getString("time"), item);

						Message msg = new Message();
						msg.what = 3;
						msg.obj = map;
						myHandler.sendMessage(msg);

					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					} catch (NumberFormatException e) {
						Log.e(Util.tag, e.getMessage());
					}

				}

				// Records the current key field, which stays empty for location searches.
				Util.saveSeachKey(key, 1, db);

				db.close();

				// A page shorter than pagesize is taken as the last one. An empty or null
				// response also ends paging below.
				if (json.length() < pagesize) {
					Message msg = new Message();
					msg.what = 4;
					myHandler.sendMessage(msg);

				}

			} catch (JSONException e) {
				Log.e(Util.tag, e.getMessage());
			}

		} else {
			Message msg = new Message();
			msg.what = 4;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Inserts a shop into sc_shops when its sid has no row, and updates every column when the
	 * stored posttime is absent or differs from time. A row whose posttime matches is left alone.
	 * A field missing from item stops the write, leaving only a log entry.
	 */
	private void syncSaveData(Sqlite3 db, String sid, String time, JSONObject item) {

		try {

			Map<String, String> stored = db
					.getRow(String.format(
							"select posttime from sc_shops where sid='%s'", escapeSql(sid)));
			if (stored != null) {
				if (!(stored.containsKey("posttime") && stored.get("posttime")
						.equals(time))) {
					String sql = String
							.format(Locale.CHINA,
									"update sc_shops set sids=%d,aid=%d,catid=%d,name='%s',"
											+ "c_dianhua='%s',thumb='%s',map_lng='%s',map_lat='%s',"
											+ "avgsort='%s',avgprice='%s',posttime='%s',reviews='%s' where sid=%s",
									item.getInt("sids"), item.getInt("aid"),
									item.getInt("catid"), escapeSql(item.getString("name")),
									escapeSql(item.getString("tel")), escapeSql(item.getString("thumb")),
									escapeSql(item.getString("map_lng")),
									escapeSql(item.getString("map_lat")),
									escapeSql(item.getString("avgsort")),
									escapeSql(item.getString("avgprice")),
									escapeSql(item.getString("time")),
									escapeSql(item.getString("reviews")), escapeSql(sid));

					db.exec(sql);

				}
			} else {
				String sql = String
						.format(Locale.CHINA,
								"insert into sc_shops (sid,sids,aid,catid,name,c_dianhua,thumb,"
										+ "map_lng,map_lat,avgsort, avgprice,posttime,reviews) "
										+ "values ('%s',%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s','%s','%s')",
										escapeSql(sid), item.getInt("sids"),
										item.getInt("aid"),
										item.getInt("catid"),
										escapeSql(item.getString("name")),
										escapeSql(item.getString("tel")),
										escapeSql(item.getString("thumb")),
										escapeSql(item.getString("map_lng")),
										escapeSql(item.getString("map_lat")),
										escapeSql(item.getString("avgsort")),
										escapeSql(item.getString("avgprice")),
										escapeSql(item.getString("time")),
										escapeSql(item.getString("reviews")));

				db.exec(sql);

			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		}

	}

}
