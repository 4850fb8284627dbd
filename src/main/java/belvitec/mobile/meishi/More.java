/*
 * Shows a paged grid of recommended dishes that can be filtered by area, type and sort order, and
 * opens a dish's details on tap. Each load runs on a worker thread. That thread sends the current
 * filters, page and location, turns each returned JSON object into a row map, stores the dish and
 * shop in the local database, and posts the row to the handler. handleMessage, running on the UI
 * thread, is where rows reach the adapter and where the loading popup is shown or hidden. A
 * generation counter tags each load so that rows from an earlier filter pick are dropped. Stopping
 * a scroll with the last row visible asks for the next page.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import belvitec.mobile.adapter.MeiShiListAdapter;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.PopWin;

import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class More extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Handler.Callback {

	private GridView            listview;
	private MeiShiListAdapter   adapter;//实例化适配器.
	private PopupWindow         foot;//等待提示
	/**
	 * Created on the UI thread, so messages sent from the timer and worker threads run
	 * handleMessage there.
	 */
	private Handler             myHandler = new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;

	/**
	 * Filter values sent with each request; each starts as "0" and is replaced by picks in
	 * handleMessage.
	 */
	private String              aid   = "0";
	private String              catid = "0";
	private String              order = "0";
	/**
	 * Page numbers start at 1; the page is raised before each scroll load and reset to 1 on each
	 * new pick.
	 */
	private int                 page  = 1;
	private int                 pagesize = 10;
	/**
	 * True from the start of a load until its worker finishes; it blocks a second scroll load and
	 * gates showing the popup.
	 */
	private boolean             isloading = false;
	// Raised by each new pick; a load's messages carry the value it started with in arg2, so rows
	// of an earlier pick are dropped.
	private int                 generation = 0;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.meishi_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((TextView)this.findViewById(R.id.menu_title)).setText("美食推荐");
		this.findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_wytj);
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.menu_share).setOnClickListener(this);
		this.findViewById(R.id.home_sel_area).setOnClickListener(this);
		this.findViewById(R.id.home_sel_type).setOnClickListener(this);
		this.findViewById(R.id.home_sel_order).setOnClickListener(this);

		//取得等待框
		View footv = LayoutInflater.from(this).inflate(R.layout.loading, null);
		foot = new PopupWindow(footv,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		//美食列表
		listview = (GridView)this.findViewById(R.id.search_listview);
		adapter  = new MeiShiListAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(this);
		listview.setOnItemClickListener(this);

		// Delayed 500 ms so the activity window exists before the loading popup is anchored to it.
		// arg1 = 3 shows that popup while the first load is still running.
		new Timer().schedule(new TimerTask(){
			public void run() {
				Message msg = new Message();
				msg.arg1    = 3;
				myHandler.sendMessage(msg);
			}
		}, 500);

		//获取美食
		getMeiShilist();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home_sel_area:
			PopWin.showSelectArea(this,myHandler,R.id.home_sel_area);
			break;
		case R.id.home_sel_type:
			PopWin.showSelectType(this,myHandler,R.id.home_sel_type);
			break;
		case R.id.home_sel_order:
			PopWin.showSelectOrder(this,myHandler,R.id.home_sel_order,2);
			break;
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		case R.id.menu_share:
			// These are two separate checks rather than an else. A Uid of zero opens login, a
			// positive Uid opens the recommend screen, and a negative Uid opens neither.
			if (Util.Uid == 0) this.startActivity(new Intent(this,Login.class));
			if (Util.Uid >0)   this.startActivity(new Intent(this,WoYaoTJ.class));
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view,int scrollState) {
		// Loads the next page only when the list comes to rest with its last row visible and no
		// load is running; e.g. with 10 rows the last visible position must be 9.
		if (scrollState == SCROLL_STATE_IDLE && !isloading && view.getLastVisiblePosition() == adapter.getCount() - 1) {
			Message msg = new Message();
			msg.arg1    = 3;
			myHandler.sendMessage(msg);
			// The worker reads this field when it runs, so the raise must come before the load
			// starts.
			page ++;
			getMeiShilist();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id){
		@SuppressWarnings("unchecked")
		Map<String,String> map = (Map<String, String>)parent.getItemAtPosition(position);
		Intent i = new Intent(this,Info.class);
		i.putExtra("sid",     map.get("sid"));
		i.putExtra("albumid", map.get("albumid"));
		this.startActivity(i);
	}

	/**
	 * arg1 codes: 1 adds one item, 2 hides the loading popup, 3 shows it while a load runs. 11, 12
	 * and 13 carry the area, type and order picked in PopWin.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Row and hide messages from an older pick are ignored; e.g. after a pick raises
		// generation to 2, rows still tagged 1 are not added. Codes 3 and 11 to 13 carry no tag
		// and always pass.
		if ((msg.arg1 == 1 || msg.arg1 == 2) && msg.arg2 != generation) return false;
		switch(msg.arg1){
		case 1:
			adapter.addObject((Map<String, String>)msg.obj);//添加到列表中
			break;
		case 2:
			foot.dismiss();//加载数据隐藏等待框
			break;
		case 3:
			// Shown only while a load still runs, so a load that finishes before the 500 ms timer
			// shows no popup.
			if (isloading && !destroyed) foot.showAtLocation((View) findViewById(R.id.list),Gravity.BOTTOM,0,0);//加载数据前显示等待框
			break;
		case 11:
			Map<String, String> map11 = (Map<String, String>)msg.obj;
			if (map11.get("name").equals("全城"))     { 
				((TextView)this.findViewById(R.id.home_sel_area)).setText("全城");
				aid = "0";
			}
			// For 不限 the label shows bname, while aid takes the picked value.
			if (map11.get("name").equals("不限"))      { ((TextView)this.findViewById(R.id.home_sel_area)).setText(map11.get("bname")); aid = map11.get("aid"); }
			else                             { ((TextView)this.findViewById(R.id.home_sel_area)).setText(map11.get("name"));  aid = map11.get("aid");  }
			foot.showAtLocation((View) findViewById(R.id.list),Gravity.BOTTOM,0,0);
			adapter.clear();
			page = 1;
			// The raise comes before getMeiShilist, so the new thread captures the new value and
			// its rows pass the check, while rows still queued from the old load are dropped.
			generation++;
			getMeiShilist();
			break;
		case 12:
			Map<String, String> map12 = (Map<String, String>)msg.obj;
			((TextView)this.findViewById(R.id.home_sel_type)).setText(map12.get("name"));
			catid = map12.get("catid");
			foot.showAtLocation((View) findViewById(R.id.list),Gravity.BOTTOM,0,0);
			adapter.clear();
			page = 1;
			generation++;
			getMeiShilist();
			break;
		case 13:
			Map<String, String> map13 = (Map<String, String>)msg.obj;
			((TextView)this.findViewById(R.id.home_sel_order)).setText(map13.get("name"));
			order = map13.get("val");
			foot.showAtLocation((View) findViewById(R.id.list),Gravity.BOTTOM,0,0);
			adapter.clear();
			page = 1;
			generation++;
			getMeiShilist();
			break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/***
	 * 获取美食列表
	 */
	private void getMeiShilist() {
		// Captured on the UI thread so the worker tags its messages with the pick it started
		// under, even if generation changes meanwhile.
		final int gen = generation;
		Thread t = new Thread(new Runnable(){	
			@Override
			public void run() {
				Message msg = new Message();
				// Index 0 is sent as lat and index 1 as lng.
				double[] location = Location.getBaiDuLocation(More.this);
				Map<String,Object> params = Util.getMobile();//通用参数
				params.put("city_id",Util.city);
				params.put("aid",    aid);
				params.put("catid",  catid);
				params.put("order",  order);
				// Filters and page are read from the fields when the thread runs, not when
				// getMeiShilist was called.
				params.put("page",   page);
				params.put("pagesize",  pagesize);
				params.put("lat",    location[0]);
				params.put("lng",    location[1]);
				String json = new HttpClient().getHtml(Util.recommendAlbum,"utf-8",params);
				// A null or empty reply adds no rows, but the hide message below is still sent.
				if (json != null && !json.equals("")) {
					try {
						JSONArray array = new JSONArray(json);
						Sqlite3 sq = new Sqlite3(Util.dbfile);
						for(int i=0;i<array.length();i++){
							// This catch covers a single item, so a malformed object or a
							// non-numeric avgsort skips only that row and the loop goes on.
							try {
								JSONObject object = array.getJSONObject(i);
								float avg    = Float.parseFloat(object.getString("avgsort"));//取得平均分索引
								String thumb = object.getString("thumb");//图片的网络地址，相对URL
								Map<String, String> map = new HashMap<String, String>();
								// Each star gets start_02 when avg reaches its number, start_01
								// when avg is above the number below it, and start_00 otherwise.
								// E.g. avg 3.5 gives start_02 for stars 1 to 3, start_01 for star
								// 4 and start_00 for star 5.
								map.put("start1",String.format("%d",avg >= 1?R.drawable.start_02: (avg >0?R.drawable.start_01:R.drawable.start_00)));
								map.put("start2",String.format("%d",avg >= 2?R.drawable.start_02: (avg >1?R.drawable.start_01:R.drawable.start_00)));
								map.put("start3",String.format("%d",avg >= 3?R.drawable.start_02: (avg >2?R.drawable.start_01:R.drawable.start_00)));
								map.put("start4",String.format("%d",avg >= 4?R.drawable.start_02: (avg >3?R.drawable.start_01:R.drawable.start_00)));
								map.put("start5",String.format("%d",avg >= 5?R.drawable.start_02: (avg >4?R.drawable.start_01:R.drawable.start_00)));
								map.put("title", object.getString("title"));
								map.put("name", object.getString("name"));
								// Reduced to a flag: "0" when the text is under 10 characters, "1"
								// otherwise.
								map.put("tj_des", object.getString("tj_des").length()<10?"0":"1");
								map.put("des", object.getString("des"));
								map.put("sid", object.getString("sid"));
								map.put("albumid", object.getString("albumid"));
								map.put("lat", object.getString("map_lat"));
								map.put("lng", object.getString("map_lng"));
								map.put("juli", object.getString("juli"));
								map.put("file", String.format("%s/%s",Util.getAppPath(),thumb));
								// If the thumbnail is not cached under the app path, the row gets
								// a remote url and a placeholder logo; otherwise the local file
								// serves as the logo.
								if (!new File(map.get("file")).exists()) {
									map.put("url",String.format("http://www.image-host.example/%s",thumb));
									map.put("logo",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
								}
								else {
									map.put("logo",map.get("file"));
								}

								// The index is 1-based and counts within this page only.
								map.put("index",String.format("%d",i+1));
								// The database write happens on the worker thread before the row
								// is posted.
								saveTuiJianData(object,sq);
								msg = new Message();
								msg.arg1 = 1;
								msg.arg2 = gen;
								msg.obj  = map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag,e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag,e.getMessage());
							}
						}
						sq.close();
					} catch (JSONException e) {
						Log.e(Util.tag,e.getMessage());
					}
				}
				// Only the newest load clears the flag, so an older load finishing late cannot
				// clear the flag set by a newer one.
				if (gen == generation) isloading = false;
				msg = new Message();
				msg.arg1= 2;
				msg.arg2= gen;
				myHandler.sendMessage(msg);
			}
		});	
		// Set before start, so a scroll event right after this call cannot begin a second load.
		isloading = true;
		t.start();
	}

	/***
	 * 保存推荐菜品与店铺到本地数据库；菜品未变化时直接返回
	 */
	private void saveTuiJianData(JSONObject object,Sqlite3 sq){
		try{
			int sid = object.getInt("sid");
			int albumid = object.getInt("albumid");
			String dishposttime = object.getString("time");
			String shopposttime = object.getString("addtime");
			// A fixed locale keeps the formatted numbers the same whatever the device locale.
			String sql = String.format(Locale.CHINA,"select posttime from sc_shop_dishes where albumid=%d",albumid);
			Map<String,String> map = sq.getRow(sql);
			if (map != null && map.size()>0) {
				String updatetime  = map.get("posttime");
				// An unchanged dish posttime returns at once, so the shop row is not checked
				// either.
				if (dishposttime.equals(updatetime)) {
					return;
				}
				sql = String.format(Locale.CHINA,"update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d",
						sid,escapeSql(object.getString("title")),escapeSql(object.getString("thumb")),escapeSql(object.getString("des")),
						escapeSql(object.getString("tj_des")),object.getInt("comments"),object.getInt("likes"),escapeSql(dishposttime),albumid);
				sq.exec(sql);
			} 
			else {
				sql = String.format(Locale.CHINA,"insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) "
						+ "values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)",
						albumid,sid,
						escapeSql(object.getString("title")),escapeSql(object.getString("thumb")),escapeSql(object.getString("des")),
						escapeSql(object.getString("tj_des")),object.getInt("comments"),object.getInt("likes"),escapeSql(dishposttime));
				sq.exec(sql);
			}

			sql = String.format(Locale.CHINA,"select posttime from sc_shops where sid=%d", sid);
			map = sq.getRow(sql);
			// The shop row is rewritten only when the server's addtime differs from the stored
			// posttime.
			if (map != null && map.size()>0) {
				String updatetime  = map.get("posttime");
				if (!shopposttime.equals(updatetime)) {
					sql = String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d",
							escapeSql(object.getString("name")),escapeSql(object.getString("subname")),escapeSql(object.getString("avgsort")),sid);
					sq.exec(sql);
				}
			}
			else{
				sql = String.format(Locale.CHINA,"insert into sc_shops (sid,name,subname,avgsort,posttime) values "
						+ "(%d,'%s','%s','%s',1)",sid,escapeSql(object.getString("name")),escapeSql(object.getString("subname")),escapeSql(object.getString("avgsort")));
				sq.exec(sql);
			}
		}catch(JSONException e){Log.e(Util.tag,e.getMessage());}
		catch(android.database.SQLException e){Log.e(Util.tag,e.getMessage());}//另一次加载已先存入此行
	}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote so the value fits inside the '%s' literals; e.g. O'Hara
		// becomes O''Hara.
		return value == null ? null : value.replace("'", "''");
	}
}
