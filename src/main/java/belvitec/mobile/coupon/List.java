/*
 * Shows a paged list of coupons, filtered by area, category and sort order, and lets the user open
 * one or change the filters. Each page is fetched on a new worker thread, either from the coupon
 * server or, with no network, from the local SQLite copy. The worker turns each entry into a row
 * map and posts it to myHandler, which appends it to the adapter on the UI thread. Online results
 * are also written back into the local tables so later offline pages can show them. A generation
 * counter stamps every worker message so rows from a replaced filter are ignored.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.YouHuiAdapter;
import belvitec.mobile.ui.PopWin;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * Messages to handleMessage use arg1 as a code: 1 carries one row map in obj, 2 means the list has
 * ended, and 11, 12 and 13 carry an area, category or order choice from the PopWin pickers.
 */
public class List extends Activity implements OnClickListener, OnItemClickListener,
				OnScrollListener,Handler.Callback{

	/**
	 * Built with this as its callback, so handleMessage runs on the thread that created the
	 * activity, which is where adapter and footer changes belong.
	 */
	private Handler myHandler = new Handler(this);
	private ListView listview;
	private YouHuiAdapter adapter;
	private LinearLayout footv ;
	

	/**
	 * A value of 0 for catid, order or aid means no filter. page is 1-based; the offline query
	 * skips (page-1)*pagesize rows, so page 3 starts at row 20.
	 */
	private int catid = 0,// 分类ID
				page = 1,		// 页码
				pagesize = 10,	// 每页显示条数
				order = 0,
				aid = 0;
	private String title;
	/**
	 * Set to true by a worker when it starts and cleared when it ends, but only if no reload
	 * happened in between.
	 */
	private boolean isloading = false;
	// Raised by reload(); a fetch's messages carry the value it started with in arg2, so rows of
	// an earlier filter are dropped.
	private int generation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getInt returns 0 for a missing key, which leaves that filter off.
		Bundle b = getIntent().getExtras();
		catid = b.getInt("catid");
		order = b.getInt("order");
		aid = b.getInt("aid");
		title = b.getString("title");

		((TextView) this.findViewById(R.id.menu_title)).setText(title);

		this.findViewById(R.id.menu_share)
				.setBackgroundResource(R.drawable.ico_list01);
		
		TextView ordertv = (TextView) this.findViewById(R.id.home_sel_order);
		
		// The area and category labels are looked up by id in the local database, using the first
		// column of the result.
		if(aid >0){
			String sql = String.format(java.util.Locale.CHINA, 
					"select name from sc_area where aid=%d", aid);
			((TextView) findViewById(R.id.home_sel_area)).setText(Util.getColumnByIndex(sql, 0));
		}

		if(catid > 0){
			String sql = String.format(java.util.Locale.CHINA, 
					"select name from sc_shop_category where catid=%d", catid);
			((TextView) findViewById(R.id.home_sel_type)).setText(Util.getColumnByIndex(sql, 0));
		}

		// Only codes 1 to 4 have a label; any other positive code leaves the label as the layout
		// sets it.
		if(order >0){
			switch(order){
			case 1: ordertv.setText("距离最近");break;
			case 2: ordertv.setText("按人气排序");break;
			case 3: ordertv.setText("费用由低到高");break;
			case 4: ordertv.setText("费用从高到底");break;
			}
		}
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.home_fujing).setOnClickListener(this);
		findViewById(R.id.home_sel_area).setOnClickListener(this);
		findViewById(R.id.home_sel_type).setOnClickListener(this);
		ordertv.setOnClickListener(this);

		// 加载提示栏
		LayoutInflater inflater = LayoutInflater.from(List.this);
		footv =  (LinearLayout) inflater.inflate(R.layout.loading, null);
		
		listview = (ListView) findViewById(R.id.listview1);
		adapter = new YouHuiAdapter(List.this);
		// The footer is added before setAdapter, which older ListView versions require, and it is
		// selectable, so onItemClick must handle a click on it.
		listview.addFooterView(footv,null,true);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnScrollListener(this);
		
		// 有网络时获取网络数据，否则读取离线数据
		if(Common.readNetWorkState(this))
			getData();
		else
			getDataOffline();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_fujing:
			startActivity(new Intent(List.this, FuJin.class));
			break;
		case R.id.home_sel_area:
			PopWin.showSelectArea(List.this,myHandler,v.getId());
			break;
		case R.id.home_sel_type:
			PopWin.showSelectType(List.this,myHandler,v.getId());
			break;
		case R.id.home_sel_order:
			// PopWin answers through myHandler with codes 11, 12 or 13; the last argument is
			// passed through as it stands.
			PopWin.showSelectOrder(List.this,myHandler,v.getId(),3);
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		// Opens List2 with the same four filters and finishes this screen, so the two screens
		// replace each other rather than stacking.
		case R.id.menu_share:
			Intent intent = new Intent(this, List2.class);
			intent.putExtra("aid", aid);
			intent.putExtra("catid", catid);
			intent.putExtra("order", order);
			intent.putExtra("title", title);
			startActivity(intent);
			finish();
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int posi, long rid) {
		Map<String,String> map = (Map<String, String>) parent.getItemAtPosition(posi);
		// The loading footer has no row map.
		if(map == null) return;
		Intent intent = new Intent(List.this,Info.class);
		// The row map stores cid as a string, so it is parsed back into an int for Info.
		intent.putExtra("cid", Integer.parseInt(map.get("cid")));
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, final int scrollState) {
		switch(scrollState){
		case OnScrollListener.SCROLL_STATE_IDLE:
			// The footer row sits at position adapter.getCount(), so this fires only once the
			// loading footer has scrolled into view. After case 2 removes the footer, the last
			// position can only reach getCount() - 1, so paging stops until a picker puts the
			// footer back. isloading keeps a second
			// page from starting while one is still being fetched.
			if(!isloading && view.getLastVisiblePosition() == adapter.getCount()){
				// page is raised before the fetch starts because the worker reads it when it runs.
				page++;
				if(Common.readNetWorkState(this))
					getData();
				else
					getDataOffline();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// Only row and end messages carry a generation; picker messages (11 to 13) are always
		// handled. Returning false lets the Handler run its own handleMessage afterwards.
		if((msg.arg1 == 1 || msg.arg1 == 2) && msg.arg2 != generation) return false;
		switch(msg.arg1){
		case 1:
			// Rows are appended in the order the worker posts them.
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 2:
			listview.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		case 11:
			// The area picker's map holds name, bname and aid; when name is the literal "不限",
			// bname is shown as the label instead of name.
			Map<String,String> args = (Map<String, String>) msg.obj;
			if(args.get("name").equals("全城")){
				((TextView)findViewById(R.id.home_sel_area)).setText("全城");
				aid = 0;
			}
			if(args.get("name").equals("不限")){
				((TextView)findViewById(R.id.home_sel_area)).setText(args.get("bname"));
				aid = Integer.parseInt(args.get("aid"));
			}
			else{
				((TextView)findViewById(R.id.home_sel_area)).setText(args.get("name"));
				aid = Integer.parseInt(args.get("aid"));
			}
			
			// Every filter change restarts the list from page 1 through reload.
			reload();
			break;
		case 12:
			args = (Map<String, String>) msg.obj;
			((TextView)findViewById(R.id.home_sel_type)).setText(args.get("name"));
			catid = Integer.parseInt(args.get("catid"));
			reload();
			break;
		case 13:
			args = (Map<String, String>) msg.obj;
			((TextView)findViewById(R.id.home_sel_order)).setText(args.get("name"));
			// The order picker passes its code under "val", while its label comes from "name".
			order = Integer.parseInt(args.get("val"));
			reload();
			break;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The statistics calls are paired with onPause below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	// 获取离线列表
	private void getDataOffline(){
		// The generation is captured on the UI thread before the worker starts, so every message
		// this fetch sends names the filter it was started for.
		final int gen = generation;
		new Thread(new Runnable(){
			@Override
			public void run() {
				isloading = true;
				// The filter is built by appending " and ..." fragments to an empty string. With
				// aid 5 and catid 2 it becomes " and b.aid in (select aid from sc_area where aid=5
				// or pid=5)  and b.catid=2 ", which matches area 5 and its child areas.
				String where = "";
				if(aid > 0)
					where = String.format(java.util.Locale.CHINA, 
								"%s and b.aid in (select aid from sc_area where aid=%d or pid=%d) ", where , aid, aid);
				if(catid > 0)
					where = String.format(java.util.Locale.CHINA, 
								"%s and b.catid=%d ", where , catid);
				// SQLite reads "limit offset,count", so page 2 with pagesize 10 gives "limit
				// 10,10".
				String sql = String.format(java.util.Locale.CHINA, 
						"select a.cid,a.thumb,a.subject,a.info,a.endtime,b.name from "
						+ "sc_coupon as a,sc_shops as b "
						+ "where a.sid=b.sid %s order by a.posttime desc "
						+ "limit %d,%d",	where , (page-1)*pagesize , pagesize );
				Sqlite3 db = new Sqlite3(Util.dbfile);
				Cursor cur = db.query(sql);
				if(cur != null && !cur.isClosed()){
					while(cur.moveToNext()){
						Map<String, String> map = new HashMap<String, String>();
						String thumb = cur.getString(1);
						// If the thumbnail is not yet on local storage, the row keeps its download
						// url and shows a placeholder image; otherwise thumb points at the local
						// file.
						map.put("file", String.format("%s/%s",Util.getAppPath() , thumb ));
						if(!(new File(map.get("file")).exists())){
							map.put("url", String.format("http://www.coupon-host.example/%s", thumb));
							map.put("thumb", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
						}
						else{
							map.put("thumb", map.get("file"));
						}
						map.put("cid", cur.getString(0));
						map.put("title", cur.getString(5));
						map.put("info", cur.getString(2));
						// The first five characters of endtime are cut off before display.
						map.put("time", cur.getString(4).substring(5));
						map.put("juli", "离线");
						
						Message msg = new Message();
						msg.arg1 = 1;
						msg.arg2 = gen;
						msg.obj = map;
						myHandler.sendMessage(msg);
					}
					// A short page is the last one, as online.
					if(cur.getCount() < pagesize){
						Message msg = new Message();
						msg.arg1 = 2;
						msg.arg2 = gen;
						myHandler.sendMessage(msg);
					}
					cur.close();
				}
				else{
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
				}
				db.close();
				// After a reload, the newer fetch owns isloading, so an outdated worker leaves it
				// alone.
				if(gen == generation) isloading = false;
			}}).start();
	}
	
	// 获取优惠列表
	/**
	 * Clears the adapter and resets page to 1 before fetching, so the new filter starts again from
	 * offset 0 with its loading footer. The worker thread reads page and the filter fields when it
	 * runs.
	 */
	private void reload(){
		adapter.clear();
		page = 1;
		// Raising the generation makes handleMessage drop any rows still arriving from the
		// previous filter's worker.
		generation++;
		// The footer may have been removed by an end message; the count check keeps it from being
		// added twice.
		if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
		if(Common.readNetWorkState(this)) getData();
		else getDataOffline();
	}

	private void getData(){
		final int gen = generation;
		new Thread(new Runnable(){
			@Override
			public void run() {
				isloading = true;
				// Index 0 is sent as lat and index 1 as lng.
				double local[] = Location.getBaiDuLocation(List.this);
				// The request parameters start from the map Util.getMobile returns, and the
				// filters, paging and position are added to it.
				Map<String,Object> params = Util.getMobile();
				params.put("aid", aid);
				params.put("catid", catid);
				params.put("order", order);
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize",pagesize );
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				
				// The response is parsed as a JSON array with one object per coupon.
				String datainfo = new HttpClient().getHtml(Util.couponurl,"utf-8",params);
				if(datainfo != null && !datainfo.equals("")){
					try {
						JSONArray list = new JSONArray(datainfo);
						Sqlite3 db = new Sqlite3(Util.dbfile);
						// Each entry has its own try block, so a malformed entry is logged and
						// skipped while the rest are still shown and saved.
						for(int i=0;i<list.length();i++){
							try {
								JSONObject data = list.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								String thumb = data.getString("thumb");
								map.put("file", String.format("%s/%s",Util.getAppPath() , thumb ));
								if(!(new File(map.get("file")).exists())){
									map.put("url", String.format("http://www.coupon-host.example/%s", thumb));
									map.put("thumb", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
								}
								else{
									map.put("thumb", map.get("file"));
								}
								// The server's field names differ from the local columns: couponid
								// becomes cid and name becomes the row title.
								map.put("cid", data.getString("couponid"));
								map.put("title", data.getString("name"));
								map.put("info", data.getString("des"));
								map.put("time", data.getString("endtime").substring(5));
								map.put("juli", data.getString("juli"));

								Message msg = new Message();
								msg.arg1 = 1;
								msg.arg2 = gen;
								msg.obj = map;
								myHandler.sendMessage(msg);
								
								// The row is posted before saving, so a failed save does not keep
								// it off the screen.
								save(data,db);
								
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();
						// A short page marks the end. For example, 7 entries with pagesize 10
						// means no further page, so the footer is dropped. A null or empty
						// response is treated the same way, in the else below.
						if(list.length() < pagesize){
							Message msg = new Message();
							msg.arg1 = 2;
							msg.arg2 = gen;
							myHandler.sendMessage(msg);						
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}
				else{
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);						
				}
				if(gen == generation) isloading = false;
			}}).start();
	}

	// 转义SQL字符串中的单引号
	private static String escape(String s){
		// Doubling single quotes lets a value sit inside a quoted SQL literal, so "O'Brien"
		// becomes 'O''Brien'. A null stays null, and String.format writes it as the text null.
		return s == null ? null : s.replace("'", "''");
	}

	// 把优惠信息和商家信息保存到本地数据库中
	private void save(JSONObject data,Sqlite3 db){
		// The coupon row is inserted when cid is new, or updated when its stored posttime differs
		// from dateline. The shop row is only written when one of these two cases happens.
		try {
			int cid = data.getInt("couponid");
			int sid = data.getInt("sid");
			String time = data.getString("dateline");
			String sql;
			Map<String,String> item = db.getRow(String.format(java.util.Locale.CHINA, 
						"select posttime from sc_coupon where cid=%d", cid));
			if(item == null){
				// Values go in column order: cid, des, content, thumb, picture, endtime, sid and
				// dateline. The update below shows that des goes into subject and content into
				// info.
				sql = String.format(java.util.Locale.CHINA, 
						"insert into sc_coupon values (%d,'%s','%s','%s','%s','%s',%d,'%s')",
						cid , escape(data.getString("des")),escape(data.getString("content")),	escape(data.getString("thumb")), 
						escape(data.getString("picture")),escape(data.getString("endtime")),	sid, escape(time) );
				db.exec(sql);
			}
			else if(!item.get("posttime").equals(time)){
				sql = String.format(java.util.Locale.CHINA, 
					"update sc_coupon set subject='%s',info='%s',thumb='%s',picture='%s',"
					+ "endtime='%s',sid=%d,posttime='%s' where cid=%d",escape(data.getString("des")),
					escape(data.getString("content")),	escape(data.getString("thumb")), escape(data.getString("picture")),
					escape(data.getString("endtime")),	sid, escape(time),cid );
				db.exec(sql);
			}
			else{
				// An unchanged posttime means the coupon is already current, so the shop is not
				// rewritten either.
				return;
			}
			
			// The whole row is fetched only to test whether the shop exists.
			item = db.getRow(String.format(java.util.Locale.CHINA, "select * from sc_shops where sid=%d", sid));
			
			if(item == null){
				sql = String.format(java.util.Locale.CHINA, 
						"insert into sc_shops (sid,aid,catid,name,subname,c_dianhua,c_xxdizhi,avgsort,map_lng,map_lat) "
						+ "values (%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s')",
						sid, data.getInt("aid"), data.getInt("catid"), escape(data.getString("name")), escape(data.getString("subname")), escape(data.getString("c_dianhua")), 
						escape(data.getString("c_xxdizhi")), escape(data.getString("avgsort")), escape(data.getString("map_lng")), escape(data.getString("map_lat")) );
				db.exec(sql);
			}
			else{
				// Updating a shop leaves its aid and catid as they were first stored.
				sql = String.format(java.util.Locale.CHINA, 
				"update sc_shops set name='%s',subname='%s',c_dianhua='%s',c_xxdizhi"
				+ "='%s',avgsort='%s',map_lng='%s',map_lat='%s' where sid=%d", 
				escape(data.getString("name")), escape(data.getString("subname")), escape(data.getString("c_dianhua")), 
				escape(data.getString("c_xxdizhi")), escape(data.getString("avgsort")), escape(data.getString("map_lng")), 
				escape(data.getString("map_lat")), sid);
				db.exec(sql);
			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		} catch (android.database.SQLException e) {
			// Another fetch (an earlier filter's) stored this row first.
			Log.e(Util.tag, e.getMessage());
		}
	}
}
