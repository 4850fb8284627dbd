/*
 * Shows a grid of dish photos uploaded by the user whose uid comes in the intent, fetched page by
 * page. Each getDataList worker first posts arg1 3 to show a loading popup, then requests the
 * page. It builds one display map per item and posts it with arg1 1. It also writes the item into
 * the local SQLite file through saveData. An empty or short page clears ishave and posts arg1 2 to
 * dismiss the popup, after which scrolling fetches nothing more. Tapping an item opens the meishi
 * Info screen with its sid and albumid.
 */
package belvitec.mobile.member;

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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.MeiShiListAdapter;

import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Photo extends Activity implements OnClickListener,
		OnScrollListener, OnItemClickListener, Callback {
	private GridView listview;
	private MeiShiListAdapter adapter;
	private PopupWindow foot;
	private Handler myHandler = new Handler(this);
	/**
	 * The uid here is replaced in onCreate by the one from the intent extras.
	 */
	private int uid = 89, page = 1, pagesize = 10;
	/**
	 * ishave turns false at the first empty or short page and is never set back, which ends paging
	 * for this screen.
	 */
	private boolean isloading = false, ishave = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_photo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,	R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras. getInt gives 0 when the "uid" key is absent.
		uid = bundle.getInt("uid");
		
		LinearLayout footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);

        // A GridView has no footer views, so the loading view is a popup that the handler shows at
        // the bottom of R.id.photo and dismisses.
        foot = new PopupWindow(footv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		listview = (GridView) findViewById(R.id.pic_list);
		adapter = new MeiShiListAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(this);
		listview.setOnItemClickListener(this);
		
		((TextView) findViewById(R.id.menu_text)).setText(uid == Util.Uid ? "我上传的图片":"好友上传的图片");
		findViewById(R.id.menu_back).setOnClickListener(this);
		
		this.getDataList();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(pos);
		Intent it = new Intent(this,belvitec.mobile.meishi.Info.class);
		it.putExtra("sid", map.get("sid"));
		it.putExtra("albumid", map.get("albumid"));
		this.startActivity(it);
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { }

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 10 items the last has position 9, so an idle scroll that shows it moves
		// page from 1 to 2. Both ishave and isloading must allow it.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && ishave && !isloading && view.getLastVisiblePosition() == adapter.getCount() - 1){
			page++;
			this.getDataList();
		}
	}

	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case 1:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 2:
			foot.dismiss();
			break;
		case 3:
			foot.showAtLocation((View) findViewById(R.id.photo), Gravity.BOTTOM, 0, 0);
			break;
		}
		return false;
	}
	
	protected void onResume() {
		super.onResume();
		StatService.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this); // 统计时长
	}
	
	private void getDataList() {
		isloading = true;
		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> param = Util.getMobile();
				param.put("uid", uid);
				param.put("page", page);
				param.put("pagesize", pagesize);
				String html = new HttpClient().getHtml(Util.user_photo, "utf-8",param);
				// Posted before parsing, so the popup appears on the main thread while the rows
				// are still being built.
				Message msg = new Message();
				msg.arg1 = 3;
				myHandler.sendMessage(msg);
				if (html != null && !html.equals("")) {
					try {
						JSONArray json = new JSONArray(html);
						// One database handle and one location lookup per page, shared by every
						// row and closed after the loop.
						Sqlite3 db = new Sqlite3(Util.dbfile);
						double[] location = Location.getBaiDuLocation(Photo.this);
						for (int i = 0; i < json.length(); i++) {
							try {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject js = json.getJSONObject(i);
								// The server score is halved onto a five-star scale. Example: "7"
								// gives 3.5.
								float avgsort = Float.parseFloat(js.getString("avgsort")) / 2;
								String thumb = js.getString("thumb");
								String name = js.getString("name");
								String subname = js.getString("subname");
		
								map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
								if (!(new File(map.get("file"))).exists()) {
									map.put("url",String.format("http://www.belvitec.net/%s",thumb));
									map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								} else
									map.put("logo", map.get("file"));
								map.put("sid", js.getString("sid"));
								map.put("albumid", js.getString("albumid"));
								// Example: name "A" with subname "B" shows as "A(B)". An empty
								// subname leaves the name alone.
								name = subname.equals("") ? name : String.format("%s(%s)", name, subname);
								map.put("name", name);
								map.put("title", js.getString("title"));
								// Each star compares avgsort with its index. For 3.5, stars 1 to 3
								// are start_02 because the score is at least 1, 2 and 3. Star 4 is
								// start_01 because 3.5 is above 3 but below 4. Star 5 is start_00.
								// The drawable ids are stored as decimal strings.
								map.put("start1",String.format("%d",avgsort >= 1 ? R.drawable.start_02: avgsort > 0 ? R.drawable.start_01: R.drawable.start_00));
								map.put("start2",String.format("%d",avgsort >= 2 ? R.drawable.start_02: avgsort > 1 ? R.drawable.start_01: R.drawable.start_00));
								map.put("start3",String.format("%d",avgsort >= 3 ? R.drawable.start_02: avgsort > 2 ? R.drawable.start_01: R.drawable.start_00));
								map.put("start4",String.format("%d",avgsort >= 4 ? R.drawable.start_02: avgsort > 3 ? R.drawable.start_01: R.drawable.start_00));
								map.put("start5",String.format("%d",avgsort >= 5 ? R.drawable.start_02: avgsort > 4 ? R.drawable.start_01: R.drawable.start_00));
								map.put("lat", js.getString("map_lat"));
								map.put("lng", js.getString("map_lng"));
								double lng = Double.parseDouble(js.getString("map_lng"));
								double lat = Double.parseDouble(js.getString("map_lat"));
								map.put("juli", Util.getJuLi(lng, lat, location[1],location[0]));
								msg = new Message();
								msg.arg1 = 1;
								msg.obj = map;
								myHandler.sendMessage(msg);
								// Runs after the row has been posted, so display does not wait on
								// the database. JSON errors inside saveData are caught there.
								saveData(js,db);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						if (json.length() < pagesize) {
							// Written on the worker and read by onScrollStateChanged on the main
							// thread.
							ishave = false;
							msg = new Message();
							msg.arg1 = 2;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				} else {
					ishave = false;
					msg = new Message();
					msg.arg1 = 2;
					myHandler.sendMessage(msg);
				}
				// Cleared only after every message for this page has been queued, and also after a
				// failed parse.
				isloading = false;
			}
		}).start();
	}

	// Escapes single quotes so the value can sit inside a SQL string literal
	private static String sqlText(String value) {
		// Example: it's becomes it''s, which SQL reads back as one quote inside '...'.
		return value.replace("'", "''");
	}
	
	/**
	 * Keeps local copies of the dish, keyed by albumid, and its shop, keyed by sid. The dish row
	 * is inserted when missing and updated when its stored posttime differs from the JSON "time".
	 * An unchanged dish returns at once, leaving the shop untouched. The shop row is then inserted
	 * when missing, or updated when its posttime differs from "addtime".
	 */
	private void saveData(JSONObject js,Sqlite3 db) {
		try {
			int sid = js.getInt("sid");
			int albumid = js.getInt("albumid");
			String posttime = js.getString("time");
			String addtime = js.getString("addtime");
			String sql;
			// Locale.CHINA fixes how %d formats the ids. The row is read back as a map of column
			// name to string.
			Map<String, String> map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shop_dishes where albumid=%d", albumid));
			if (map == null || map.size() <= 0) {
				sql = String.format(Locale.CHINA,"insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)",
						albumid,sid,sqlText(js.getString("title")),sqlText(js.getString("thumb")),sqlText(js.getString("des")),sqlText(js.getString("tj_des")),js.getInt("comments"),js.getInt("likes"),sqlText(posttime));
				db.exec(sql);
			} else {
				if (!map.get("posttime").equals(posttime)) {
					sql = String.format(Locale.CHINA,"update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d",
							sid,sqlText(js.getString("title")),sqlText(js.getString("thumb")),sqlText(js.getString("des")),sqlText(js.getString("tj_des")),js.getInt("comments"),js.getInt("likes"),sqlText(posttime),albumid);
					db.exec(sql);
				} else
					return;
			}
			map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shops where sid=%d", sid));
			if (map == null || map.size() <= 0) {
				sql = String.format(Locale.CHINA,"insert into sc_shops (sid,name,subname,avgsort,posttime) values (%d,'%s','%s','%s',1)",
						sid,sqlText(js.getString("name")),sqlText(js.getString("subname")),sqlText(js.getString("avgsort")));
				db.exec(sql);
			} else {
				if (!map.get("posttime").equals(addtime)) {
					sql = String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d",
							sqlText(js.getString("name")),sqlText(js.getString("subname")),sqlText(js.getString("avgsort")),sid);
					db.exec(sql);
				} else
					return;
			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		}
	}
}
