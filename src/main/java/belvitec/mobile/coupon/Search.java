/*
 * Lets the user search coupons by keyword and shows the matches in a paged list; the keyword is
 * typed, picked from search history, or chosen from speech recognition results. searchKey starts
 * each fetch. With a network it runs searchOn, which queries the server, records the keyword and
 * caches each coupon and its shop in the local SQLite database through save. Without one it runs
 * searchOffline, which pages through that cache. Both run on a new thread and post each row (arg1
 * 1) and an end signal (arg1 2) to the handler, tagged with their generation. Scrolling onto the
 * loading footer raises page and fetches the next page of the same key.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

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
import belvitec.mobile.adapter.YouHuiAdapter;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Search extends Activity implements OnClickListener,OnItemClickListener,OnScrollListener,Handler.Callback{
	/**
	 * Worker threads post every row here, so the adapter and list views are changed only on the
	 * thread that owns them.
	 */
	private Handler myHandler = new Handler(this); //主线程
	private LinearLayout footv;
	private YouHuiAdapter adapter;
	private ListView listview;
	/**
	 * Holds the position from Location; searchOn sends element 0 as lat and element 1 as lng.
	 */
	private double[] local;
	/**
	 * Set by a running fetch so that scrolling does not start a second page load while one is in
	 * flight.
	 */
	private boolean isloading = false;
	// Raised by each new search; a fetch's messages carry the value it started with in arg2, so
	// rows of an earlier keyword are dropped.
	private int generation = 0;
	/**
	 * One-based page number; reset to 1 for a new keyword, raised by one per scroll-triggered
	 * load.
	 */
	private int page = 1;
	private int pagesize = 10;
	/**
	 * The current keyword, kept so later page loads repeat the same search.
	 */
	private String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_search);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏显示
		local = Location.getBaiDuLocation(this);
		EditText et = (EditText)findViewById(R.id.menu_top_txt);
		et.setHint("输入优惠券名称");

		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_top_txt_r).setOnClickListener(this);
		findViewById(R.id.menu_submit).setOnClickListener(this);

		// Inflated once and reused: searchKey adds it back for a new search after a finished
		// search removed it.
		footv = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
		TextView tv = (TextView)footv.findViewById(R.id.load_text);
		tv.setText("正在努力查询中，请稍后...");

		listview = (ListView)findViewById(R.id.listview1);
		listview.addFooterView(footv,null,true); //事先加居中的footview并加事件，所以没有数据可以提示无数据
		adapter = new YouHuiAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);

		//搜索记录
		List<Map<String,String>>  lists = Util.getSearchHistory(3);
		tv = (TextView)findViewById(R.id.search_title_text);
		// The history header is made clickable only when there is history to fold open or shut.
		if (lists.size() >= 1) {
			findViewById(R.id.search_bar).setOnClickListener(this);
			SimpleAdapter adp = new SimpleAdapter(this,lists,R.layout.search_history_item,new String[]{"key"},new int[]{R.id.search_history_item_n});
			ListView lv = (ListView)findViewById(R.id.search_history);
			lv.setDivider(null);
			lv.setAdapter(adp);
			lv.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position); // 把Object强制转换成Map<String,String>类型
					// Stores the picked keyword in key so scroll-triggered page loads keep
					// searching for it.
					key = map.get("key");
					searchKey(key);
				}
				
			});
		}else{
			// With no history the fold arrow is hidden and the title says there is nothing to
			// show.
			findViewById(R.id.search_title_bt).setVisibility(View.GONE);
			tv.setText("没有搜索记录");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_bar:
				View listv = findViewById(R.id.search_history);
				// Toggles the history list and swaps the arrow icon to match its new state.
				if (listv.getVisibility() == View.VISIBLE) {
					listv.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.search_title_bt)).setImageResource(R.drawable.search_down);
				}else{
					listv.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.search_title_bt)).setImageResource(R.drawable.search_up);
				}
				break;
			case R.id.menu_top_txt_r: // 语音搜索
				// Speech recognition is only offered online; offline the user gets a message and
				// nothing starts.
				if(!Common.readNetWorkState(this)){
					Dialog.messageBox(this, "语音识别需要联网，请先打开您的手机网络");
					break;
				}
				try{
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); //开始录音
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); //自由说
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请使用普通话说出您要查询的关键字"); //语音识别的语音提示
					// The request code must match the one checked in onActivityResult, or the
					// results are ignored.
					startActivityForResult(intent, 1230); // 1230为语音识别的请求码
				}catch (Exception e) {
					// Starting the activity fails when no app handles the speech intent; the user
					// is then offered a download.
					Dialog.downVoiceSearch(this, "http://app.jd.com/download/android/voice.apk"); //没有语音识别时提示下载
				}
				break;
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
			case R.id.menu_submit:
				// The typed text is trimmed, so a field holding only spaces counts as empty and is
				// rejected.
				key = ((EditText)findViewById(R.id.menu_top_txt)).getText().toString().trim();
				if(key.equals("")){
					Dialog.messageBox(this, "输入优惠券名称");
					break;
				}
				// Clearing the rows and resetting page to 1 makes searchKey start a new generation
				// and re-add the footer.
				adapter.clear();
				page = 1;
				searchKey(key); //重新搜索
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1230) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// A null or empty result list is reported as a failed recognition rather than shown as
			// an empty dialog.
			if (results == null || results.size() < 1) {
				Dialog.messageBox(this, "语音识别失败");
			}else{
				// The results go through the handler as arg1 8 so that handleMessage builds the
				// choice dialog.
				Message msg = new Message();
				msg.arg1 = 8;
				msg.obj = results;
				myHandler.sendMessage(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at position adapter.getCount(), so it is the last visible item only when
		// the list is scrolled to its end. With 10 rows the footer is position 10; reaching it
		// raises page to 2. After the footer is removed the last position is 9, so no further
		// loads start.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !this.isloading && view.getLastVisiblePosition() == this.adapter.getCount()) {
			page ++;
			searchKey(key);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
		// The loading footer was added with null data, so tapping it yields null and opens
		// nothing.
		if (map == null) return; // 加载提示栏没有数据
		Intent intent = new Intent(this,Info.class);
		// The detail screen gets the coupon id as an int; Integer.parseInt throws
		// NumberFormatException if cid is not numeric.
		intent.putExtra("cid", Integer.parseInt(map.get("cid")));
		startActivity(intent);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Rows and end signals from a fetch whose generation is older than the current one are
		// dropped; voice results (arg1 8) carry no generation and always pass.
		if ((msg.arg1 == 1 || msg.arg1 == 2) && msg.arg2 != generation) return false;
		switch (msg.arg1) {
			case 8: // 语音识别结果
				@SuppressWarnings("unchecked")
				final
				ArrayList<String> list = (ArrayList<String>)msg.obj;
				String[] strings = new String[list.size()];
				list.toArray(strings); // 把列表转换成数组
				// Picking an entry starts a fresh search exactly as the submit button does,
				// resetting the rows and the page.
				new AlertDialog.Builder(this).setTitle("选择语音搜索结果").setItems(strings,new DialogInterface.OnClickListener() { // 对话框[弹出框]
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						key = list.get(i);
						adapter.clear();
						page = 1;
						searchKey(key); //重新搜索
					}
				}).setNegativeButton("取消", null).show();
				break;
			case 1: // 添加一条结果
				adapter.addObject((Map)msg.obj);
				break;
			case 2:
				// Removing the footer also stops paging, since the scroll check can no longer
				// reach adapter.getCount().
				listview.removeFooterView(footv); //后台处理完加载到底之后，后面没有数据了
				Dialog.messageBox(this, "后面没有了");
				break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the statistics service sees each time this screen is
		// visible.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void searchKey(String k) {
		// Hides the history panel and shows the results panel, whose title names the keyword.
		findViewById(R.id.search_view).setVisibility(View.GONE);
		findViewById(R.id.search_list).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.search_title)).setText(String.format(Locale.CHINA, "搜索“%s”的结果", k));
		// A new search starts with its loading footer, which the end of an earlier one removed.
		if (page == 1 && listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
		// Only a first page begins a new generation; next-page loads reuse it so their rows are
		// still accepted.
		if (page == 1) generation++;
		// The network state is checked on every fetch, so one search can mix server pages and
		// cached pages.
		if (Common.readNetWorkState(this))
			searchOn(k);
		else
			searchOffline(k);
	}

	private void searchOn(final String k) {
		// Captured before the thread starts, so each message is tagged with the search that
		// produced it.
		final int gen = generation;
		new Thread(new Runnable(){
			@Override
			public void run() {
				isloading = true;
				Map<String,Object> params = Util.getMobile();
				params.put("key", k);
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize", pagesize);
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				String html = new HttpClient().getHtml(Util.searchCouponByKey, "utf-8", params);
				// A null or empty response is treated as the end of results, which removes the
				// footer.
				if (html == null || html.equals("")) {
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
				}else{
					try {
						JSONArray json = new JSONArray(html);
						Sqlite3 db = new Sqlite3(Util.dbfile);
						// Quotes are doubled before the keyword goes into SQL text, so O'Neil
						// becomes O''Neil.
						String sk = k == null ? null : k.replace("'", "''"); // 转义单引号后再拼入SQL
						Map<String,String> history = db.getRow(String.format(Locale.CHINA, "select id from sc_search_history where key_type=3 and keyword='%s'", sk));
						// A keyword not yet in history is inserted; a known one only has its
						// posttime refreshed.
						if (history == null) {
							String sql = String.format(Locale.CHINA, "insert into sc_search_history (keyword,key_type) values ('%s',3)", sk);
							db.exec(sql);
						}else{
							String sql = String.format(Locale.CHINA, "update sc_search_history set posttime='%s' where id='%s'", nortetia.java.util.Util.getNow(),history.get("id"));
							db.exec(sql);
						}

						for (int i=0;i<json.length();i++) {
							try {
								JSONObject item = json.getJSONObject(i);
								Map<String,String> map = new HashMap<String,String>();
								String thumb = item.getString("thumb");
								// The row points at a local image file; when that file is absent,
								// url holds the remote path and thumb falls back to the
								// placeholder image.
								map.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
								if (!new File(map.get("file")).exists()) {
									map.put("url", String.format("http://www.coupon-site.example/%s",thumb));
									map.put("thumb", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else
									map.put("thumb", map.get("file"));
								map.put("cid", item.getString("couponid")); // 优惠码ID
								map.put("title", item.getString("name"));
								map.put("info", item.getString("des"));
								map.put("time", item.getString("endtime"));
								map.put("juli", item.getString("juli"));
								Message msg = new Message();
								msg.arg1 = 1;
								msg.arg2 = gen;
								msg.obj = map;
								myHandler.sendMessage(msg);
								// Each item is posted to the list first and cached afterwards, so
								// the display does not wait on the database.
								save(item,db); //数据库保存
							}catch (JSONException e) {
								Log.e(Util.tag,e.getMessage());
							}
						}
						Util.saveSeachKey(k, 3, db); //保存搜索记录
						db.close();
						// A page shorter than pagesize is the last: 7 items with pagesize 10 send
						// the end signal, while a full 10 leaves the footer for another load.
						if(json.length()<pagesize){
							Message msg = new Message();
							msg.arg1 = 2;
							msg.arg2 = gen;
							myHandler.sendMessage(msg);
						}
					}catch (JSONException e) {
						Log.e(Util.tag,e.getMessage());
					}
				}
				// A fetch clears the flag only if no newer search has started, so an old fetch
				// cannot unblock paging for a new one.
				if (gen == generation) isloading = false;
			}
		}).start();
	}

	/**
	 * Caches one coupon and its shop from a server item. The stored posttime decides the action: a
	 * new cid is inserted, a changed dateline rewrites the row, and an unchanged one returns
	 * before the shop is touched.
	 */
	private void save(JSONObject item,Sqlite3 db) {
		try{
			int cid = item.getInt("couponid");
			int sid = item.getInt("sid");
			String time = item.getString("dateline");
			Map<String,String> map = db.getRow(String.format(Locale.CHINA, "select posttime from sc_coupon where cid=%d", cid)); // 优惠券表
			String sql;
			if (map == null) {
				// This insert lists no columns, so its eight values must follow the column order
				// of sc_coupon.
				sql = String.format(Locale.CHINA, "insert into sc_coupon values (%d,'%s','%s','%s','%s','%s',%d,'%s')", cid,sqlText(item.getString("des")),sqlText(item.getString("content")),sqlText(item.getString("thumb")),sqlText(item.getString("picture")),sqlText(item.getString("endtime")),sid,sqlText(time));
				db.exec(sql);
			}else if (!map.get("posttime").equals(time)) {
				sql = String.format(Locale.CHINA, "update sc_coupon set subject='%s',info='%s',thumb='%s',picture='%s',endtime='%s',sid=%d,posttime='%s' where cid=%d", sqlText(item.getString("des")),sqlText(item.getString("content")),sqlText(item.getString("thumb")),sqlText(item.getString("picture")),sqlText(item.getString("endtime")),sid,sqlText(time),cid);
				db.exec(sql);
			}else
				return;
			// The shop row is inserted or updated by sid whenever the coupon was written.
			map = db.getRow(String.format(Locale.CHINA, "select * from sc_shops where sid=%d", sid)); // 商户表
			if (map == null) {
				sql = String.format(Locale.CHINA, "insert into sc_shops (sid,aid,catid,name,subname,c_dianhua,c_xxdizhi,avgsort,map_lng,map_lat) values (%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s')", sid,item.getInt("aid"),item.getInt("catid"),sqlText(item.getString("name")),sqlText(item.getString("subname")),sqlText(item.getString("c_dianhua")),sqlText(item.getString("c_xxdizhi")),sqlText(item.getString("avgsort")),sqlText(item.getString("map_lng")),sqlText(item.getString("map_lat")));
				db.exec(sql);
			}else{
				sql = String.format(Locale.CHINA, "update sc_shops set name='%s',subname='%s',c_dianhua='%s',c_xxdizhi='%s',avgsort='%s',map_lng='%s',map_lat='%s' where sid=%d", sqlText(item.getString("name")),sqlText(item.getString("subname")),sqlText(item.getString("c_dianhua")),sqlText(item.getString("c_xxdizhi")),sqlText(item.getString("avgsort")),sqlText(item.getString("map_lng")),sqlText(item.getString("map_lat")),sid);
				db.exec(sql);
			}
		}catch (JSONException e) {
			Log.e(Util.tag,e.getMessage());
		}catch (android.database.SQLException e) {
			// Another fetch (an earlier search's) stored this row first.
			Log.e(Util.tag,e.getMessage());
		}
	}

	/**
	 * Doubles single quotes so text can sit inside quoted SQL literals; null stays null.
	 */
	private static String sqlText(String s) {
		return s == null ? null : s.replace("'", "''"); // 转义单引号后再拼入SQL
	}

	private void searchOffline(final String k) {
		final int gen = generation;
		new Thread(new Runnable(){
			@Override
			public void run() {
				isloading = true;
				String sk = k == null ? null : k.replace("'", "''"); // 转义单引号后再拼入SQL
				// Matches the keyword anywhere in a cached coupon's subject or info.
				String where = "(a.subject like '%"+sk+"%' or a.info like '%"+sk+"%')";
				// The limit offset skips earlier pages: page 3 with pagesize 10 gives limit 20,10.
				String sql = String.format(Locale.CHINA, "select a.cid,a.thumb,a.subject,a.info,a.endtime,b.name from sc_coupon as a,sc_shops as b where a.sid=b.sid and %s order by a.posttime desc limit %d,%d", where,(page-1)*pagesize,pagesize);
				Sqlite3 db = new Sqlite3(Util.dbfile);
				Cursor cur = db.query(sql); //这里直接用游标来操作而没有转化成Map<>之类来操作
				// A missing or closed cursor is treated as the end of results.
				if (cur == null || cur.isClosed()) {
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
				}else{
					while (cur.moveToNext()) { //逐行移动游标读取结果
						Map<String,String> map = new HashMap<String,String>();
						String thumb = cur.getString(1); // 通过列的数字获取列的值
						map.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
						if (!new File(map.get("file")).exists()) {
							map.put("url", String.format("http://www.coupon-site.example/%s",thumb));
							map.put("thumb", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
						}else
							map.put("thumb", map.get("file"));
						map.put("cid", cur.getString(0)); // 通过列的数字获取列的值
						// Column 5 is the shop name and column 2 the coupon subject; these mirror
						// the online rows, where title is name and info is des (stored as
						// subject).
						map.put("title", cur.getString(5));
						map.put("info", cur.getString(2));
						map.put("time", cur.getString(4));
						// Offline rows have no distance, so juli carries an offline label instead.
						map.put("juli", "离线");
						Message msg = new Message();
						msg.arg1 = 1;
						msg.arg2 = gen;
						msg.obj = map;
						myHandler.sendMessage(msg);
					}
					// A page shorter than pagesize is the last one, as in searchOn.
					if (cur.getCount() < pagesize) {
						Message msg = new Message();
						msg.arg1 = 2;
						msg.arg2 = gen;
						myHandler.sendMessage(msg);
					}
					cur.close();
				}
				db.close();
				if (gen == generation) isloading = false;
			}
		}).start();
	}
}
