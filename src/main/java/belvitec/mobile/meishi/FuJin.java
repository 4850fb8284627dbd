/*
 * Shows a paged grid of nearby food places, loading each page on a background thread from a
 * location-based search and writing each row into a local SQLite store. The worker parses the JSON
 * array into string maps and posts them to the UI-thread Handler, and handleMessage is the only
 * place the adapter gets rows (arg1 2 adds one, arg1 3 shows the end-of-list box). When scrolling
 * stops on the last item, page is bumped and getData runs again, unless isloading, set by the
 * worker, is still true. Tapping an item opens Info with its sid and albumid.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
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

import nortetia.android.ui.Dialog;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class FuJin extends Activity implements View.OnClickListener,AbsListView.OnScrollListener,Handler.Callback {
	/**
	 * Created on the UI thread with this activity as callback, so messages sent from the worker
	 * thread reach handleMessage on the main thread.
	 */
	private Handler myHandler = new Handler(this);
	private MeiShiListAdapter adapter;
	//当前是否处于加载状态
	private boolean isloading = false;
	/**
	 * One-based page number; only ever incremented, before each further load.
	 */
	private int page=1;
	/**
	 * Sent to the server as the page size and also compared with the returned row count to detect
	 * the last page.
	 */
	private int pagesize=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView and setFeatureInt after it, or
		// Android rejects the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//启用自定义标题
		this.setContentView(R.layout.meishi_fujin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((TextView) this.findViewById(R.id.menu_text)).setText("附近美食");
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		
		adapter = new MeiShiListAdapter(this);
        GridView gv1 = (GridView)findViewById(R.id.gridview1);
        gv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
				Intent i=new Intent(FuJin.this, Info.class);
				i.putExtra("sid",map.get("sid"));
				i.putExtra("albumid",map.get("albumid"));
				startActivity(i);
			}
        	
        });
        gv1.setAdapter(adapter);
        gv1.setOnScrollListener(this);
        getData();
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 判断滚动到底部
			if (!isloading && view.getLastVisiblePosition()==adapter.getCount()-1) {
				page++;
				getData();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the message kind; obj holds a row map only for kind 2.
		switch(msg.arg1){
		case 2:
			adapter.addObject((Map<String,String>)msg.obj);
			break;
		case 3:
			Dialog.messageBox(this, "后面没有了");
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
	    protected void onPause() {  
	        super.onPause();  
	        StatService.onPause(this);  
	    }  
	
	private void getData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				isloading=true;
				//获取定位信息
				double[] location = Location.getBaiDuLocation(FuJin.this);
				HttpClient hclient=new HttpClient();
				Map<String,Object> params = Util.getMobile();
				params.put("city_id", Util.city);
				// location[0] is sent as latitude and location[1] as longitude.
				params.put("lat", location[0]);
				params.put("lng", location[1]);
				params.put("page", page);
				params.put("pagesize", pagesize);
				//查询
				String html=hclient.getHtml(Util.searchAlbumByLoc,"utf-8",params);
				// A null or empty response is treated like the end of the list and shows the same
				// message as a short page.
				if(html!=null&&!html.equals("")){
					try {
						JSONArray json = new JSONArray(html);
						//打开本地库
						Sqlite3 db=new Sqlite3(Util.dbfile);
						for(int j=0;j<json.length();j++){
							// Each row has its own try, so a row with a missing key or a
							// non-numeric avgsort is logged and skipped while the rest of the page
							// still loads.
							try {
								JSONObject obj = json.getJSONObject(j);
								Map<String,String> map = new HashMap<String, String>();
								// The score is halved onto the five-star scale, e.g. "7" gives
								// 3.5.
								float avgsort=Float.parseFloat(obj.getString("avgsort"))/2f;
								String thumb = obj.getString("thumb");
								String name=obj.getString("name");
								String subname = obj.getString("subname");
								map.put("file", String.format("%s/%s",Util.getAppPath(),thumb));
								// A thumbnail already under the app path is used as logo;
								// otherwise url carries the remote address and logo points at the
								// local placeholder image.
								if(!new File(map.get("file")).exists()){
									map.put("url", String.format("http://www.belvitec.net/%s",thumb));
									map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else{
									map.put("logo", map.get("file"));
								}
								map.put("sid", obj.getString("sid"));
								map.put("albumid", obj.getString("albumid"));
								// A non-empty subname is appended in brackets, e.g. "A" and "B"
								// become "A(B)".
								if(!subname.equals("")) name=String.format("%s(%s)", name,subname);
								map.put("name", name);
								map.put("title", obj.getString("title"));
								// Star n is full when avgsort is at least n, half when it is above
								// n-1, else empty; 3.5 gives full, full, full, half, empty. The
								// drawable ids are stored as decimal strings.
								map.put("start1",String.format("%d", avgsort>=1?R.drawable.start_02:(avgsort>0?R.drawable.start_01:R.drawable.start_00)));
								map.put("start2",String.format("%d", avgsort>=2?R.drawable.start_02:(avgsort>1?R.drawable.start_01:R.drawable.start_00)));
								map.put("start3",String.format("%d", avgsort>=3?R.drawable.start_02:(avgsort>2?R.drawable.start_01:R.drawable.start_00)));
								map.put("start4",String.format("%d", avgsort>=4?R.drawable.start_02:(avgsort>3?R.drawable.start_01:R.drawable.start_00)));
								map.put("start5",String.format("%d", avgsort>=5?R.drawable.start_02:(avgsort>4?R.drawable.start_01:R.drawable.start_00)));
								map.put("lat", obj.getString("map_lat"));
								map.put("lng", obj.getString("map_lng"));
								map.put("juli", obj.getString("juli"));
								Message msg = new Message();
								msg.arg1=2;
								msg.obj=map;
								myHandler.sendMessage(msg);
								//同步信息到本地库
								saveTuiJianData(obj,db);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						//当小于指定数量时，说明后面已经没有数据了
						if(json.length()<pagesize){
							Message msg=new Message();
							msg.arg1=3;
							myHandler.sendMessage(msg);
						}
						
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					Message msg=new Message();
					msg.arg1=3;
					myHandler.sendMessage(msg);
				}
				// Cleared after both the success and empty-response paths, so the next scroll to
				// the bottom can load again.
				isloading=false;
			}
			
		}).start();
	}
	
	//转义单引号，用于拼接SQL字符串
	private static String escapeSql(String s){
		// Doubles single quotes so text can sit inside '...' SQL literals, e.g. O'Neil becomes
		// O''Neil.
		return s.replace("'", "''");
	}
	
	/**
	 * Inserts or updates the dish row keyed by albumid, then the shop row keyed by sid. When the
	 * stored dish posttime equals time, the method returns before the shop step, so the shop row
	 * is not checked then either.
	 */
	private void saveTuiJianData(JSONObject obj,Sqlite3 db){
		try {
			int sid=obj.getInt("sid");
			int albumid=obj.getInt("albumid");
			String time = obj.getString("time");
			String addtime=obj.getString("addtime");
			//检查菜谱
			Map<String,String> map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shop_dishes where albumid=%d", albumid));
			// A null or empty row means the dish is not stored yet, so the else branch inserts it.
			if(map != null && map.size()>0){
				//时间一致时不再同步
				if(time.equals(map.get("posttime"))) return;
				String sql=String.format(Locale.CHINA,"update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d",sid,escapeSql(obj.getString("title")),escapeSql(obj.getString("thumb")),escapeSql(obj.getString("des")),escapeSql(obj.getString("tj_des")),obj.getInt("comments"),obj.getInt("likes"),escapeSql(time),albumid);
				db.exec(sql);
			}else{
				String sql1=String.format(Locale.CHINA,"insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)",albumid,sid,escapeSql(obj.getString("title")),escapeSql(obj.getString("thumb")),escapeSql(obj.getString("des")),escapeSql(obj.getString("tj_des")),obj.getInt("comments"),obj.getInt("likes"),escapeSql(time));
				db.exec(sql1);
			}
			//检查商铺
			Map<String,String> map1 = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shops where sid=%d", sid));
			if(map1 != null && map1.size()>0){
				//只有当两种时间不一致的情况下，才更新数据
				if(!addtime.equals(map1.get("posttime"))){
					String sql=String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d",escapeSql(obj.getString("name")),escapeSql(obj.getString("subname")),escapeSql(obj.getString("avgsort")),sid);
					db.exec(sql);
				}
			}else{
				String sql1=String.format(Locale.CHINA,"insert into sc_shops (sid,name,subname,avgsort,posttime) values (%d,'%s','%s','%s',1)",sid,escapeSql(obj.getString("name")),escapeSql(obj.getString("subname")),escapeSql(obj.getString("avgsort")));
				db.exec(sql1);
			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		}
	}
	
}
