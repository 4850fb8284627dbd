/*
 * An activity that finds dishes by a typed keyword, a spoken keyword, a search history entry or a
 * shake of the phone, and shows the paged results in a grid. Each search clears the adapter and
 * calls searchKey or yaoYiYao on the UI thread; these reset the page, raise the generation and
 * start a worker thread that fetches JSON and hands it to showData. showData turns each item into
 * a row map, posts it to myHandler and writes it to local SQLite tables; handleMessage then adds
 * the row on the UI thread. Scrolling to the last row fetches the next page. The UI thread and the
 * workers share page, key, generation and isloading.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.MeiShiListAdapter;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * The activity is its own listener for clicks, the accelerometer, handler messages, scrolling and
 * grid taps, so onClick switches on the view id and handleMessage switches on msg.arg1 (2 row, 3
 * end of results, 8 voice matches, 10 shake).
 */
public class Search extends Activity implements OnClickListener,
		SensorEventListener, Handler.Callback, OnScrollListener,
		OnItemClickListener {

	/**
	 * Created while the activity is constructed, so the handler is bound to the main looper;
	 * worker threads post here, so adapter changes run on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	private GridView listview;
	private MeiShiListAdapter adapter;
	private SensorManager sensorManager;
	private Vibrator vibrator;

	/**
	 * One-based page number: set back to 1 by each new search and raised by the scroll loader
	 * before its fetch.
	 */
	private int page = 1;
	/**
	 * Rows asked for per page; a page that returns fewer rows than this counts as the last.
	 */
	private int pagesize = 10;
	/**
	 * Current keyword; an empty value marks shake results, so the scroll loader sends location
	 * instead of a key.
	 */
	private String key = "";
	/**
	 * True while a fetch is running; it blocks both scroll paging and a new shake search.
	 */
	private boolean isloading = false;
	// Raised by each new search; a fetch's messages carry the value it started with in arg2, so
	// rows of an earlier search are dropped.
	private int generation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.meishi_search);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_search);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((EditText) findViewById(R.id.menu_top_txt)).setHint("输入美食名");
		listview = (GridView) findViewById(R.id.search_listview);
		adapter = new MeiShiListAdapter(this);
		listview.setOnScrollListener(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_top_txt_r).setOnClickListener(this);
		findViewById(R.id.menu_submit).setOnClickListener(this);

		// Loads search history with type 2, the same value showData passes when it saves a key.
		List<Map<String, String>> lists = Util.getSearchHistory(2);
		TextView tv = (TextView) findViewById(R.id.search_title_text);
		// The header bar toggles the history list only when there is history; otherwise the arrow
		// is hidden and the title reports that there are no records.
		if (lists.size() >= 1) {
			findViewById(R.id.search_bar).setOnClickListener(this);
			SimpleAdapter adp = new SimpleAdapter(this, lists,
					R.layout.search_history_item, new String[] { "key" },
					new int[] { R.id.search_history_item_n });
			ListView lv = (ListView) findViewById(R.id.search_history);
			lv.setDivider(null);
			lv.setAdapter(adp);
			// Picking a history entry runs it as a keyword search; the field key is set first so
			// later pages use it too.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map<String, String> map = (Map<String, String>) parent
							.getItemAtPosition(position);
					key = map.get("key");
					adapter.clear();
					searchKey(key);
				}
			});
		} else {
			findViewById(R.id.search_title_bt).setVisibility(View.GONE);
			tv.setText("没有搜索记录");
		}

		// Both services are fetched once; the accelerometer listener is added in onResume and
		// removed in onStop.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_submit:
			// The trimmed text is the key; blank input shows a prompt and keeps the current
			// results.
			key = ((EditText) findViewById(R.id.menu_top_txt)).getText()
					.toString().trim();
			if (key.equals("")) {
				Dialog.messageBox(this, "输入美食名");
				return;
			} else {
				adapter.clear();
				searchKey(key);
			}
			break;
		case R.id.search_bar:
			View listv = findViewById(R.id.search_history);
			// Shows or hides the history list and swaps the arrow image to match.
			if (listv.getVisibility() == View.VISIBLE) {
				listv.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.search_title_bt))
						.setImageResource(R.drawable.search_down);
			} else {
				listv.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.search_title_bt))
						.setImageResource(R.drawable.search_up);
			}
			break;
		case R.id.menu_top_txt_r:
			if (!Common.readNetWorkState(this)) {
				Dialog.messageBox(this, "语音识别需要联网，请先打开您的手机网络");
			} else {
				// If no app handles the speech intent, startActivityForResult throws, and the
				// catch offers a recognizer download instead; request code 1230 is matched in
				// onActivityResult.
				try {
					Intent intent = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
							"请使用普通话说出您要查询的关键字");
					startActivityForResult(intent, 1230);
				} catch (Exception e) {
					Dialog.downVoiceSearch(this,
							"http://app.jd.com/download/android/voice.apk");
				}
			}
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Fires when any axis exceeds 15 m/s²; gravity alone (about 9.8) stays below it, so only a
		// shake triggers. A qualifying event vibrates and posts a new shake search unless a search
		// is still loading, so the readings of one shake start only one.
		float f[] = event.values;
		float x = f[0];
		float y = f[1];
		float z = f[2];
		int shakeThreshold = 15;

		if (!isloading && (Math.abs(x) > shakeThreshold || Math.abs(y) > shakeThreshold
				|| Math.abs(z) > shakeThreshold)) {
			// Set before the message is sent, so later readings from the same shake are ignored
			// until showData clears the flag.
			isloading = true;
			vibrator.vibrate(200);
			// arg1 10 makes handleMessage clear the grid and call yaoYiYao.
			Message msg = new Message();
			msg.arg1 = 10;
			myHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only row (2) and end (3) messages carry a generation. For example, search A runs as
		// generation 1 and search B as 2; rows from A that arrive late have arg2 1 and are
		// dropped.
		if ((msg.arg1 == 2 || msg.arg1 == 3) && msg.arg2 != generation) return false;
		switch (msg.arg1) {
		case 2:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 3:
			Dialog.messageBox(this, "后面没有了");
			break;
		case 8:
			// The recognizer's matches are offered in a dialog, and choosing one runs a keyword
			// search with it.
			final ArrayList<String> list = (ArrayList<String>) msg.obj;
			String[] strings = new String[list.size()];
			list.toArray(strings);
			new AlertDialog.Builder(this)
					.setTitle("选择语音搜索结果")
					.setItems(strings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									key = list.get(which);
									adapter.clear();
									searchKey(key);
								}
							}).setNegativeButton("取消", null).show();
			break;
		case 10:
			adapter.clear();
			yaoYiYao();
			break;
		default:
			break;
		}
		// Returning false lets the Handler call its own handleMessage as well; for a plain Handler
		// that does nothing.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 1230 is used; a cancelled recognition leaves the
		// screen unchanged.
		if (resultCode == RESULT_OK && requestCode == 1230) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The matches go through myHandler as arg1 8, which shows the choice dialog.
			if (matches != null && matches.size() >= 1) {
				Message msg = new Message();
				msg.arg1 = 8;
				msg.obj = matches;
				myHandler.sendMessage(msg);
			} else {
				Dialog.messageBox(this, "语音识别失败");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			return;
		}
		if (isloading) {
			return;
		}
		// Loads the next page only once the grid has settled with its last item visible. isloading
		// keeps a second trigger out while a request is in progress.
		if (view.getLastVisiblePosition() != adapter.getCount() - 1) {
			return;
		}
		// page is raised on the UI thread before the worker reads it, so the request asks for the
		// following page.
		page++;
		isloading = true;
		final Map<String, Object> params = Util.getMobile();
		// The generation at the moment of the scroll; if a newer search starts, this fetch's rows
		// are dropped and it cannot clear isloading.
		final int gen = generation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// key is read when the thread runs: a keyword goes to the keyword endpoint, an
				// empty key sends location to the location endpoint to continue shake results.
				if (!key.equals("")) {
					params.put("key", key);
					params.put("city_id", Util.city);
					params.put("page", page);
					params.put("pagesize", pagesize);
					String html = new HttpClient().getHtml(Util.searchAlbumByKey,
							"utf-8", params);
					showData(html, gen);
				} else {
					double[] location = Location.getBaiDuLocation(Search.this);
					params.put("city_id", Util.city);
					params.put("lat", location[0]);
					params.put("lng", location[1]);
					params.put("page", page);
					params.put("pagesize", pagesize);
					String html = new HttpClient().getHtml(Util.searchAlbumByLoc,
							"utf-8", params);
					showData(html, gen);
				}
				if (gen == generation) isloading = false;
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen with the sid and albumid stored in the tapped row map.
		Map<String, String> map = (Map<String, String>) parent
				.getItemAtPosition(position);
		Intent i = new Intent(this, Info.class);
		i.putExtra("sid", map.get("sid"));
		i.putExtra("albumid", map.get("albumid"));
		startActivity(i);
	}

	/**
	 * Shake search: resets the page, raises the generation, clears key so paging follows the
	 * location endpoint, and switches the header to the shake title.
	 */
	private void yaoYiYao() {
		page = 1;
		final int gen = ++generation;
		key = "";
		findViewById(R.id.search_title).setVisibility(View.GONE);
		findViewById(R.id.search_title_yy).setVisibility(View.VISIBLE);
		findViewById(R.id.search_view).setVisibility(View.GONE);
		findViewById(R.id.search_list).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; element 0 is sent as lat and element 1 as lng.
				double[] location = Location.getBaiDuLocation(Search.this);
				Map<String, Object> params = Util.getMobile();
				params.put("lat", location[0]);
				params.put("lng", location[1]);
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize", pagesize);
				String html = new HttpClient().getHtml(Util.searchByYYMeishi,
						"utf-8", params);
				showData(html, gen);
			}
		}).start();
	}

	/**
	 * The parameter shadows the field key; every caller sets the field to the same value first, so
	 * paging continues with this keyword.
	 */
	private void searchKey(final String key) {
		page = 1;
		final int gen = ++generation;
		findViewById(R.id.search_title).setVisibility(View.VISIBLE);
		findViewById(R.id.search_title_yy).setVisibility(View.GONE);
		findViewById(R.id.search_view).setVisibility(View.GONE);
		findViewById(R.id.search_list).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.search_title)).setText(String.format(
				Locale.CHINA, "搜索“%s”的结果", key));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// isloading becomes true only once the thread starts, so a shake arriving in
				// between can still start a second search.
				isloading = true;
				double[] location = Location.getBaiDuLocation(Search.this);
				Map<String, Object> params = Util.getMobile();
				params.put("key", key);
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize", pagesize);
				params.put("lat", location[0]);
				params.put("lng", location[1]);
				String html = new HttpClient().getHtml(Util.searchAlbumByKey,
						"utf-8", params);
				showData(html, gen);
			}
		}).start();
	}

	/**
	 * Each item is handled on its own; a bad field skips that item only, while a response that is
	 * not a JSON array posts no rows and no end notice.
	 */
	private void showData(String html, int gen) {
		// Runs on the worker threads from searchKey, yaoYiYao and onScrollStateChanged, so rows
		// reach the adapter only through myHandler messages. An empty or null response is treated
		// as the end of the results.
		if (html != null && !html.equals("")) {
			try {
				JSONArray json = new JSONArray(html);
				// One database connection serves every item of the page and the key save, and is
				// closed after the loop.
				Sqlite3 db = new Sqlite3(Util.dbfile);
				for (int i = 0; i < json.length(); i++) {
					try {
						JSONObject item = json.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();

						// The halved score drives five star slots. For example, avgsort "7" gives
						// 3.5: slots 1 to 3 get start_02, slot 4 gets start_01 (3.5 is above 3),
						// and slot 5 gets start_00. A non-numeric avgsort skips the row like a bad item.
						float sort = Float.parseFloat(item.getString("avgsort")) / 2;
						// A thumbnail already in the app folder is used as the logo; otherwise the
						// row gets a placeholder logo and a remote url built from the thumb path.
						String thumb = item.getString("thumb");
						String name = item.getString("name");
						String subname = item.getString("subname");
						map.put("file", String.format("%s/%s",
								Util.getAppPath(), thumb));
						if (!new File(map.get("file")).exists()) {
							// 如果指定的文件不存在
							map.put("url",
									String.format("http://www.meal-host.example/%s",
											thumb));
							map.put("logo", String.format("%s/uploads/noimg.gif",
									Util.getAppPath()));
						} else {
							map.put("logo", map.get("file"));
						}
						map.put("sid", item.getString("sid"));
						map.put("albumid", item.getString("albumid"));
						// A non-empty subname is added in parentheses, so name "A" and subname "B"
						// give "A(B)".
						if (!subname.equals("")) {
							name = String.format("%s(%s)", name, subname);
						}
						map.put("name", name);
						map.put("title", item.getString("title"));
						// The star slots hold drawable ids written as decimal text, since the row
						// map holds only strings.
						map.put("start1", String
								.format("%d",
										sort >= 1.0F ? R.drawable.start_02
												: sort > 0.0F ? R.drawable.start_01
														: R.drawable.start_00));
						map.put("start2", String
								.format("%d",
										sort >= 2.0F ? R.drawable.start_02
												: sort > 1.0F ? R.drawable.start_01
														: R.drawable.start_00));
						map.put("start3", String
								.format("%d",
										sort >= 3.0F ? R.drawable.start_02
												: sort > 2.0F ? R.drawable.start_01
														: R.drawable.start_00));
						map.put("start4", String
								.format("%d",
										sort >= 4.0F ? R.drawable.start_02
												: sort > 3.0F ? R.drawable.start_01
														: R.drawable.start_00));
						map.put("start5", String
								.format("%d",
										sort >= 5.0F ? R.drawable.start_02
												: sort > 4.0F ? R.drawable.start_01
														: R.drawable.start_00));
						map.put("lat", item.getString("map_lat"));
						map.put("lng", item.getString("map_lng"));
						map.put("juli", item.getString("juli"));
						Message msg = new Message();
						msg.arg1 = 2;
						msg.arg2 = gen;
						msg.obj = map;
						// The row is posted before it is stored, so it still shows if storing it
						// fails.
						myHandler.sendMessage(msg);
						// 保存数据
						saveTuiJianData(item, db);
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					} catch (NumberFormatException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}
				// The key is saved after every page, an empty one included for shake pages.
				Util.saveSeachKey(key, 2, db);
				db.close();
				// With pagesize 10, a page of 4 rows (or 0) posts the end notice.
				if (json.length() < pagesize) {
					Message msg = new Message();
					msg.arg1 = 3;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				Log.e(Util.tag, e.getMessage());
			}
		} else {
			// A null or empty response also ends the results.
			Message msg = new Message();
			msg.arg1 = 3;
			msg.arg2 = gen;
			myHandler.sendMessage(msg);
		}
		// Only a fetch of the newest generation clears isloading, so a stale fetch cannot unblock
		// a search that is still running.
		if (gen == generation) isloading = false;
	}

	// Doubles single quotes so a value can sit inside an SQL string literal
	private static String quote(String value) {
		// For example, Tom's becomes Tom''s.
		return value.replace("'", "''");
	}

	/**
	 * Writes the dish into sc_shop_dishes keyed by albumid and the shop into sc_shops keyed by
	 * sid, inserting rows that are missing and updating rows whose stored posttime differs.
	 */
	private void saveTuiJianData(JSONObject item, Sqlite3 db) {
		try {
			int sid = item.getInt("sid");
			int albumid = item.getInt("albumid");
			String time = item.getString("time");
			String addtime = item.getString("addtime");
			String sqlString;
			// 判断美食所在数据是否存在
			Map<String, String> map = db
					.getRow(String
							.format(Locale.CHINA,
									"select posttime from sc_shop_dishes where albumid=%d",
									albumid));
			// When the stored dish posttime equals the item's time, the method returns at once, so
			// the shop check below is skipped as well.
			if (map != null && map.size() > 0) {
				if (time.equals(map.get("posttime"))) {
					return;
				} else {
					sqlString = String
							.format(Locale.CHINA,
									"update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d",
									sid, quote(item.getString("title")),
									quote(item.getString("thumb")),
									quote(item.getString("des")),
									quote(item.getString("tj_des")),
									item.getInt("comments"),
									item.getInt("likes"), quote(time), albumid);
					db.exec(sqlString);
				}
			} else {
				sqlString = String
						.format(Locale.CHINA,
								"insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)",
								albumid, sid, quote(item.getString("title")),
								quote(item.getString("thumb")),
								quote(item.getString("des")),
								quote(item.getString("tj_des")),
								item.getInt("comments"),
								item.getInt("likes"), quote(time));
				db.exec(sqlString);
			}
			// 判断商铺所在数据是否存在
			Map<String, String> map1 = db
					.getRow(String
							.format(Locale.CHINA,
									"select posttime from sc_shops where sid=%d",
									sid));
			// An existing shop row has its name, subname and avgsort rewritten only when its
			// posttime differs from addtime; a new row is inserted with posttime 1.
			if (map1 != null && map1.size() > 0) {
				if (!addtime.equals(map1.get("posttime"))) {
					sqlString = String
							.format(Locale.CHINA,
									"update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d",
									quote(item.getString("name")),
									quote(item.getString("subname")),
									quote(item.getString("avgsort")), sid);
					db.exec(sqlString);
				}
			} else {
				sqlString = String
						.format(Locale.CHINA,
								"insert into sc_shops (sid,name,subname,avgsort,posttime) values (%d,'%s','%s','%s',1)",
								sid, quote(item.getString("name")),
								quote(item.getString("subname")),
								quote(item.getString("avgsort")));
				db.exec(sqlString);
			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		} catch (android.database.SQLException e) {
			// Another fetch (an earlier search's) stored this row first.
			Log.e(Util.tag, e.getMessage());
		}
	}
}
