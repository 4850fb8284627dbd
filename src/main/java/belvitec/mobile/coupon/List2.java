/*
 * Shows coupons as a horizontal image gallery, filtered by the area, category and sort order
 * passed in the launching intent. Rows come from a web service when the network is reachable, and
 * otherwise from the local SQLite tables. Both loaders run on a worker thread and post each row to
 * myHandler with arg1=1; handleMessage adds the row to the adapter on the UI thread. Each filter
 * picked from a popup arrives as arg1 11, 12 or 13, which clears the adapter, raises generation
 * and reloads. Online rows are also stored by save, so later offline queries can find them.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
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
import belvitec.mobile.adapter.YouHui2Adapter;
import belvitec.mobile.ui.PopWin;

import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 优惠:图片浏览列表
 * 
 */
public class List2 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,Handler.Callback {
	/**
	 * Built with this activity as its Callback on the creating thread, so messages sent from
	 * worker threads run handleMessage on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	private YouHui2Adapter adapter;		// 列表适配器
	/**
	 * The offline query turns page and pagesize into a row offset: page 1 with 10 per page gives
	 * "limit 0,10".
	 */
	private int catid=0,				// 分类id
			page=1,						// 页码
			pagesize=10,				// 每页条数
			order=0,					// 排序
			aid=0;						// 地区id
	/**
	 * Shown in the title bar and passed on unchanged when switching to List.
	 */
	private String title;
	// Raised on each new filter; a fetch's rows carry the value it started with in arg2, so rows
	// of an earlier filter are dropped.
	private int generation=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title has to be requested before setContentView, or Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.yh_list2);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The intent must carry extras. Missing int keys read as 0, which the aid>0 and catid>0
        // checks below treat as no filter.
        Bundle b=getIntent().getExtras();
    	catid=b.getInt("catid");
    	order=b.getInt("order");
    	aid=b.getInt("aid");
    	title=b.getString("title");

    	// 获取当前地区名称
    	TextView ordertv=(TextView)findViewById(R.id.home_sel_order);
    	String sql;
    	// Only a positive id is looked up, so 0 leaves the layout's default area text.
    	if(aid>0){
    		sql=String.format(Locale.CHINA,"select name from sc_area where aid=%d",aid);
    		((TextView)findViewById(R.id.home_sel_area)).setText(Util.getColumnByIndex(sql, 0));
    	}
    	// 获取当前分类名称
    	if(catid>0){
    		sql=String.format(Locale.CHINA,"select name from sc_shop_category where catid=%d",catid);
    		((TextView)findViewById(R.id.home_sel_type)).setText(Util.getColumnByIndex(sql, 0));
    	}
    	// 当前排序名称
    	switch(order){
    	case 1:
    		ordertv.setText("距离最近");
    		break;
    	case 2:
    		ordertv.setText("按人气排序");
    		break;
    	case 3:
    		ordertv.setText("费用由低到高");
    		break;
    	case 4:
    		ordertv.setText("费用从高到底");
    		break;
    	}
    	((TextView)findViewById(R.id.menu_title)).setText(title);
    	//右边按钮
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.ico_list02);
    	// 绑定事件
    	findViewById(R.id.menu_back).setOnClickListener(this);
    	findViewById(R.id.menu_share).setOnClickListener(this);
    	findViewById(R.id.home_fujing).setOnClickListener(this);
    	findViewById(R.id.home_sel_area).setOnClickListener(this);
    	findViewById(R.id.home_sel_type).setOnClickListener(this);
    	findViewById(R.id.home_sel_order).setOnClickListener(this);
    	// 加载数据
    	adapter = new YouHui2Adapter(this);
        Gallery gallery = (Gallery) findViewById(R.id.splash);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(this);
        // 加载数据
        if(Common.readNetWorkState(this))
        	getData();
        else
        	getDataOffline();
    }

	@Override 
	public void onClick(View v) {
		Intent i;
		switch(v.getId()) {
		// Passes the current filters so List opens with the same selection, then finishes so the
		// two views don't stack.
		case R.id.menu_share:
			//转换列表模式
			i=new Intent(this,List.class);
			i.putExtra("aid", aid);
			i.putExtra("catid", catid);
			i.putExtra("order", order);
			i.putExtra("title", title);
			startActivity(i);
			finish();
			break;
		case R.id.menu_back:
	    	super.onBackPressed();
	        finish();
			break;
		case R.id.home_fujing:
			startActivity(new Intent(this,FuJin.class));
			break;
		case R.id.home_sel_area:
			// 选择地区
			PopWin.showSelectArea(this, myHandler, R.id.home_sel_area);
			break;
		case R.id.home_sel_type:
			// 选择分类
			PopWin.showSelectType(this, myHandler, R.id.home_sel_type);
			break;
		case R.id.home_sel_order:
			// 选择排序
			PopWin.showSelectOrder(this, myHandler, R.id.home_sel_order, 3);
			break;
		}
	}
	
	/**
	 * 单击商家图片
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String,String> map=(Map<String, String>) parent.getItemAtPosition(position);
		Intent i=new Intent(this,Info.class);
		// Both loaders store cid as a string, hence the parse.
		i.putExtra("cid", Integer.parseInt(map.get("cid")));
		startActivity(i);
	}
	
	/**
	 * 消息处理
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// Drops rows from a fetch started under an earlier filter. For example, with generation at
		// 2, a late row carrying arg2=1 is ignored. Messages with other arg1 values are not
		// checked.
		if(msg.arg1==1 && msg.arg2!=generation) return false;
		// arg1=2, posted when the offline query fails, has no case and changes nothing.
		switch(msg.arg1){
		case 1:
			// 显示优惠列表
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 11:
			// 选择地区 
			Map<String,String> args=(Map<String, String>) msg.obj;
			// 全城
			if(args.get("name").equals("全城")) {
				((TextView)findViewById(R.id.home_sel_area)).setText("全城");
				aid=0;
			}
			// 选择一级地区
			if(args.get("name").equals("不限")) {
				((TextView)findViewById(R.id.home_sel_area)).setText(args.get("bname"));
				aid=Integer.parseInt(args.get("aid"));
			}else{
				((TextView)findViewById(R.id.home_sel_area)).setText(args.get("name"));
				aid=Integer.parseInt(args.get("aid"));
			}
			// Clearing first and then raising generation removes old rows and makes rows still in
			// flight from the old fetch fail the check at the top.
			adapter.clear();
			generation++;
        	if(Common.readNetWorkState(this))
        		getData();
        	else
        		getDataOffline();
			break;
		case 12:
			// 选择分类
			args=(Map<String, String>) msg.obj;
			((TextView)findViewById(R.id.home_sel_type)).setText(args.get("name"));
			// parseInt throws NumberFormatException if the popup sends a non-numeric catid.
			catid=Integer.parseInt(args.get("catid"));
			adapter.clear();
			generation++;
        	if(Common.readNetWorkState(this))
        		getData();
        	else
        		getDataOffline();
			break;
		case 13:
			// 选择排序
			args=(Map<String, String>) msg.obj;
			((TextView)findViewById(R.id.home_sel_order)).setText(args.get("name"));
			order=Integer.parseInt(args.get("val"));
			adapter.clear();
			generation++;
        	if(Common.readNetWorkState(this))
        		getData();
        	else
        		getDataOffline();
			break;
		}
		// Returning false lets Handler also call its own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Statistics calls are paired with onPause so each visit is counted as one session.
	    StatService.onResume(this);
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}
	
	/**
	 * 获取离线数据
	 */
	private void getDataOffline(){
		// The generation is captured on the UI thread before the worker starts, so every row
		// posted by this fetch is tagged with the filter it began under.
		final int gen=generation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String where="";
				if(aid>0)
					where=String.format(Locale.CHINA,"%s and b.aid in (select aid from sc_area where aid=%d or pid=%d) ",where,aid,aid);
				if(catid>0)
					where=String.format(Locale.CHINA,"%s and b.catid=%d ",where,catid);
				// Rows are sorted by posttime, newest first, whatever order is selected. Shop name
				// is the last column, which is why index 5 fills the title below.
				String sql=String.format(Locale.CHINA,"select a.cid,a.picture,a.subject,a.info,a.endtime,b.name from sc_coupon as a,sc_shops as b where a.sid=b.sid %s order by a.posttime desc limit %d,%d",
						where,(page-1)*pagesize,pagesize);
				Sqlite3 db=new Sqlite3(Util.dbfile);
				Cursor cur=db.query(sql);
				// A null or closed cursor posts arg1=2 and shows nothing.
				if(cur==null||cur.isClosed()){
					Message m=new Message();
	    		    m.arg1=2;
	    		    myHandler.sendMessage(m);	// 调用处理函数
				}else{
					while(cur.moveToNext()){
						Map<String,String> map=new HashMap<String, String>();
						String thumb=cur.getString(1);
						map.put("file",String.format("%s/%s",Util.getAppPath(),thumb));
						// If the image isn't cached locally, the row carries its remote url and a
						// placeholder thumb; otherwise the local file is the thumb.
						if(!new File(map.get("file")).exists()){
							map.put("url",String.format("http://www.food-coupons.example/%s",thumb));
							map.put("thumb",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
						}else
							map.put("thumb",map.get("file"));
						map.put("cid",cur.getString(0));
						map.put("title",cur.getString(5));
						map.put("info",cur.getString(2));
						map.put("time", cur.getString(4));
						// The distance field gets fixed text, because offline rows are not placed
						// relative to the user.
						map.put("juli", "离线");
						Message msg=new Message();
			    		msg.arg1=1;
			    		msg.arg2=gen;
			    		msg.obj=map;
			    		myHandler.sendMessage(msg);
					}
					cur.close();
				}
				db.close();
			}
		}).start();
	}

	/**
	 * 读取数据
	 */
	private void getData() {
		final int gen=generation;
		new Thread(new Runnable() {
			public void run() {
		        // The location is read on the worker thread; the code stores index 0 as lat and
		        // index 1 as lng.
		        double[] lo=Location.getBaiDuLocation(List2.this);
				Map<String,Object> map=Util.getMobile();
				map.put("aid", aid);
				map.put("catid", catid);
				map.put("order", order);
				map.put("city_id", Util.city);
				map.put("page", page);
				map.put("pagesize", pagesize);
				map.put("lat", lo[0]);//纬度
				map.put("lng", lo[1]);//经度
				// A null or empty response ends the thread without posting anything, so a freshly
				// cleared gallery stays empty.
				String json=new HttpClient().getHtml(Util.couponurl,"utf-8", map);
				if(json==null||json.equals("")){
					return;
				}
				try {
					// If the whole response fails to parse as a JSON array, the outer catch logs
					// it and no row is shown or stored.
					JSONArray arr=new JSONArray(json);
					Sqlite3 db=new Sqlite3(Util.dbfile);
					for (int i = 0; i < arr.length(); i++) {
						// Per-item catch: an object missing a key is skipped before being posted,
						// and the remaining objects still load.
						try {
							JSONObject obj=arr.getJSONObject(i);
							// A fresh map for each row is required because each message hands its
							// map to the UI thread; reusing one map would let later rows overwrite
							// earlier ones.
							map=new HashMap<String,Object>();
							String thumb=obj.getString("picture");
							map.put("file",String.format("%s/%s",Util.getAppPath(),thumb));
							if(!new File(map.get("file").toString()).exists()){
								map.put("url",String.format("http://www.food-coupons.example/%s",thumb));
								map.put("thumb",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
							}else
								map.put("thumb",map.get("file"));
							map.put("cid",obj.getString("couponid"));
							map.put("title",obj.getString("name"));
							map.put("info",obj.getString("des"));
							map.put("time", obj.getString("endtime"));
							map.put("juli", obj.getString("juli"));
							// 显示优惠列表
				    		Message msg=new Message();
				    		msg.arg1=1;
				    		msg.arg2=gen;
				    		msg.obj=map;
				    		// The row is posted before save runs, so the database writes don't
				    		// delay its display.
				    		myHandler.sendMessage(msg);
				    		// 保存优惠券
							save(obj,db);
						} catch (JSONException e) {
			        		Log.e(Util.tag,e.getMessage());
						}
					}
					db.close();
				} catch (JSONException e) {
	        		Log.e(Util.tag,e.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * SQL字符串转义单引号
	 */
	private static String sqlText(String s){
		// Doubles single quotes so values fit inside '...' literals: O'Neil becomes O''Neil. Null
		// stays null, and String.format then writes the text null.
		return s==null?null:s.replace("'", "''");
	}
	
	/**
	 * 保存优惠券
	 */
	private void save(JSONObject obj,Sqlite3 db){
		try{
			// A missing or non-numeric couponid or sid throws JSONException, and nothing is
			// written.
			int cid=obj.getInt("couponid");
			int sid=obj.getInt("sid");
			String sql,time=obj.getString("dateline");
			Map<String,String> row=db.getRow(String.format(Locale.CHINA,"select posttime from sc_coupon where cid=%d",cid));
			if(row==null) {
				// 如果不存在
				sql=String.format(Locale.CHINA,"insert into sc_coupon values (%d,'%s','%s','%s','%s','%s',%d,'%s')",
						cid,sqlText(obj.getString("des")),sqlText(obj.getString("content")),sqlText(obj.getString("thumb")),sqlText(obj.getString("picture")),sqlText(obj.getString("endtime")),sid,sqlText(time));
				db.exec(sql);
			}else{
				// 如果已经存在,比较更新时间,更新了就更新数据
				if(row.get("posttime").equals(time)) 
				  return;
				sql=String.format(Locale.CHINA,"update sc_coupon set subject='%s',info='%s',thumb='%s',picture='%s',endtime='%s',sid=%d,posttime='%s' where cid=%d",
						sqlText(obj.getString("des")),sqlText(obj.getString("content")),sqlText(obj.getString("thumb")),sqlText(obj.getString("picture")),sqlText(obj.getString("endtime")),sid,sqlText(time),cid);
				db.exec(sql);
			}
			// The shop is upserted by sid. The update leaves aid and catid as first inserted.
			row=db.getRow(String.format(Locale.CHINA,"select * from sc_shops where sid=%d",sid));
			if(row==null){
				sql=String.format(Locale.CHINA,"insert into sc_shops (sid,aid,catid,name,subname,c_dianhua,c_xxdizhi,avgsort,map_lng,map_lat) values (%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s')",
						sid,obj.getInt("aid"),obj.getInt("catid"),sqlText(obj.getString("name")),sqlText(obj.getString("subname")),sqlText(obj.getString("c_dianhua")),sqlText(obj.getString("c_xxdizhi")),sqlText(obj.getString("avgsort")),sqlText(obj.getString("map_lng")),sqlText(obj.getString("map_lat")));
				db.exec(sql);
			}else{
				sql=String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',c_dianhua='%s',c_xxdizhi='%s',avgsort='%s',map_lng='%s',map_lat='%s' where sid=%d",
						sqlText(obj.getString("name")),sqlText(obj.getString("subname")),sqlText(obj.getString("c_dianhua")),sqlText(obj.getString("c_xxdizhi")),sqlText(obj.getString("avgsort")),sqlText(obj.getString("map_lng")),sqlText(obj.getString("map_lat")),sid);
				db.exec(sql);
			}
		} catch (JSONException e) {
    		// Writes done before the failing key stay in place. For example, a coupon can be
    		// inserted while its shop, missing c_dianhua, is not.
    		Log.e(Util.tag,e.getMessage());
		} catch (android.database.SQLException e) {
			// Another fetch (an earlier filter's) stored this row first.
    		Log.e(Util.tag,e.getMessage());
		}
	}
}
