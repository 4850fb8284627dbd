/*
 * Shows a paged grid of dishes filtered by area (aid), category (catid) and sort order. Each page
 * loads on a background thread, from the server when the network is up and from the local SQLite
 * database otherwise. Both loaders turn rows into string maps and post them, together with
 * requests to show or hide the loading footer, as Messages to myHandler, which applies them on the
 * UI thread. Scrolling to the last item at rest raises page and loads the next page; picks from
 * the PopWin popups reset paging and start over. Each server row is also written to sc_shop_dishes
 * and sc_shops so the offline query can show it later.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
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
import belvitec.mobile.ui.PopWin;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * The activity itself receives clicks, scroll events, item clicks and handler messages, so all UI
 * events and loader results meet in one object.
 */
public class List extends Activity implements android.view.View.OnClickListener,OnScrollListener,AdapterView.OnItemClickListener,Handler.Callback{
	/**
	 * Popup holding the loading layout; messages 3 and 11 to 13 show it at the bottom of
	 * R.id.list, and messages 2 and 4 dismiss it.
	 */
	private 	PopupWindow 		foot;
	private		GridView			listview;
	private		MeiShiListAdapter	adapter;
	/**
	 * Created with the activity on the UI thread, so loader threads post through it and every
	 * adapter change runs on that thread.
	 */
	private		Handler     		myHandler = new Handler(this);
	/**
	 * Filter values as strings, with "0" meaning no filter; aid and catid must parse as numbers
	 * when not "0", because sqlId reads them.
	 */
	private		String				aid="0",catid="0",order="0";
	/**
	 * page is 1-based; with pagesize 10, page 3 covers rows 21 to 30, which is offset 20 in the
	 * offline query.
	 */
	private 	int					page=1,pagesize=10;
	/**
	 * Set by a loader thread when it starts and cleared only by a fetch of the current generation;
	 * while true, scrolling starts no further load.
	 */
	private 	boolean 			isloading=false;
	private		boolean				ishave=true;
	// Raised by each new pick; a fetch's messages carry the value it started with in arg2, so rows
	// of an earlier pick are dropped.
	private		int					generation=0;
	/**
	 * Requires extras aid, catid and order; the first page loads at the end, online or offline
	 * depending on the network state at that moment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);	
	  // requestWindowFeature must run before setContentView and setFeatureInt after it, or Android
	  // rejects the custom title.
	  this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
	  this.setContentView(R.layout.meishi_list);
	  this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
	  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  Bundle bundle = getIntent().getExtras();
	  this.aid = bundle.getString("aid");
	  this.catid = bundle.getString("catid");
	  this.order = bundle.getString("order");
	  // Only a real id gets its name from the local tables; "0" keeps the label the layout gives
	  // the selector.
	  if(!this.aid.equals("0")){
		  ((TextView)this.findViewById(R.id.home_sel_area)).setText(Util.getColumnByIndex(String.format(Locale.CHINA,"select name from sc_area where aid=%d",sqlId(this.aid)),0));
	  }
	  if(!this.catid.equals("0")){
		  ((TextView)this.findViewById(R.id.home_sel_type)).setText(Util.getColumnByIndex(String.format(Locale.CHINA,"select name from sc_shop_category where catid=%d",sqlId(this.catid)),0));
	  }
	  ((TextView)this.findViewById(R.id.menu_text)).setText("美食列表");
	  this.findViewById(R.id.menu_back).setOnClickListener(this);	        
	  View footv = LayoutInflater.from(this).inflate(R.layout.loading, null);
	  this.foot = new PopupWindow(footv,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	  this.listview =	(GridView)this.findViewById(R.id.search_listview);
	  this.adapter = new MeiShiListAdapter(this);
	  this.listview.setAdapter(this.adapter);	
	  this.listview.setOnScrollListener(this);			  
	  this.listview.setOnItemClickListener(this);		  
	  this.findViewById(R.id.home_fujing).setOnClickListener(this);
	  this.findViewById(R.id.home_sel_area).setOnClickListener(this);
	  this.findViewById(R.id.home_sel_type).setOnClickListener(this);
	  this.findViewById(R.id.home_sel_order).setOnClickListener(this);
	  // This first load runs with page 1 and generation 0.
	  if(Common.readNetWorkState(this))this.getMeiShilist();
	  else this.getMeiShilistOffline();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		  case R.id.home_fujing:
			  startActivity(new Intent(List.this,FuJin.class));
			  break;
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
			  this.finish();break;
		  default:
				break;
		}
	}
	@Override  
	public void onScrollStateChanged(AbsListView view, int scrollState) { 
		// A load starts only once scrolling has come to rest, and only while ishave is true.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && this.ishave) { 
		   // load the next page once the last item is visible
		   if (!this.isloading && view.getLastVisiblePosition() == this.adapter.getCount() - 1) { 
			   // Shows the footer at once; the loader thread posts another 3 when it starts.
			   Message msg = new Message();
			   msg.arg1 = 3;
			   this.myHandler.sendMessage(msg);
			   // page is raised before the fetch reads it, so page 1 becomes 2 for this load.
			   this.page++;
			   if(Common.readNetWorkState(this))this.getMeiShilist();
			   else this.getMeiShilistOffline();
		   } 
		} 
	} 
	@Override  
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
	} 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are the maps built by the loaders, so sid and albumid come from the server JSON or
		// from the offline query.
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);	
	    Intent i = new Intent(List.this,Info.class);
	    i.putExtra("sid",map.get("sid")); 
	    i.putExtra("albumid",map.get("albumid")); 
	    startActivity(i);
	}
	/**
	 * arg1 codes: 1 adds a row, 2 hides the loading footer, 3 shows it, 4 shows the no-more
	 * message and hides the footer, and 11, 12 and 13 carry area, type and order picks.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Example: a page-1 fetch starts at generation 0, then an area pick raises generation to
		// 1; that fetch's rows arrive with arg2 0 and are dropped. Messages 3 and 11 to 13 are
		// never filtered.
		if((msg.arg1 == 1 || msg.arg1 == 2 || msg.arg1 == 4) && msg.arg2 != this.generation) return false;
		switch(msg.arg1){
		   case 1:
			 this.adapter.addObject((Map<String, String>) msg.obj);
			 break;
		   case 2:
		   try{
			 // The popup calls sit in try blocks, so any exception they throw is logged instead of
			 // leaving the handler.
			 this.foot.dismiss();
		   }catch (Exception e){
			   Log.e(Util.tag,e.getMessage());
		   }
			 break;
		   case 3:
		   try{
			 this.foot.showAtLocation((View) this.findViewById(R.id.list), Gravity.BOTTOM, 0, 0);
		   }catch (Exception e){
			   Log.e(Util.tag,e.getMessage());
		   }
			 break;
		   // The online loader sends 4 for a page shorter than pagesize and for a null or empty
		   // response.
		   case 4:Dialog.messageBox(this,"后面没有了");
		   try{
			 this.foot.dismiss();
		   }catch (Exception e){
			   Log.e(Util.tag,e.getMessage());
		   }
		     break;
		   case 11:
			   Map<String,String> map = (Map<String,String>) msg.obj;
			   if(map.get("name").equals("全城")){
				   ((TextView)this.findViewById(R.id.home_sel_area)).setText("全城");	
				   this.aid = "0";
			   }
			   // A "不限" pick labels the selector with bname, while other picks use their own name;
			   // in both branches aid comes from the map's aid.
			   if(map.get("name").equals("不限")){
				 ((TextView)this.findViewById(R.id.home_sel_area)).setText(map.get("bname"));
				 this.aid = map.get("aid");
			   }
			   else{
				  ((TextView)this.findViewById(R.id.home_sel_area)).setText(map.get("name"));
				  this.aid = map.get("aid");
			   }
			  // A new pick clears the list and pages again from page 1 with the updated filter.
			  this.foot.showAtLocation((View) this.findViewById(R.id.list), Gravity.BOTTOM, 0, 0);
			  this.adapter.clear();
			  this.page = 1;
			  // Must be raised before the fetch below, so that the fetch captures the new value as
			  // its gen.
			  this.generation++;
			  this.ishave = true;
			  if(Common.readNetWorkState(this))this.getMeiShilist();
			   else this.getMeiShilistOffline();
			  break;
		   case 12:
			  // Same reset and reload as an area pick, with catid taken from the type popup's map.
			  Map<String,String> typeMap = (Map<String,String>) msg.obj;
			  ((TextView)this.findViewById(R.id.home_sel_type)).setText(typeMap.get("name"));
			  this.catid = typeMap.get("catid");
			  this.foot.showAtLocation((View) this.findViewById(R.id.list), Gravity.BOTTOM, 0, 0);
			  this.adapter.clear();
			  this.page = 1;
			  this.generation++;
			  this.ishave = true;
			  if(Common.readNetWorkState(this))this.getMeiShilist();
			   else this.getMeiShilistOffline();
			  break;
		case 13:
				// order takes the map's val; only the online request sends it, while the offline
				// query always sorts by a.posttime desc.
				Map<String,String> orderMap = (Map<String,String>) msg.obj;
				((TextView)this.findViewById(R.id.home_sel_order)).setText(orderMap.get("name"));
				this.order = orderMap.get("val");
				this.foot.showAtLocation((View) this.findViewById(R.id.list), Gravity.BOTTOM, 0, 0);
				  this.adapter.clear();
				this.page = 1;
				this.generation++;
				this.ishave = true;
				if(Common.readNetWorkState(this))this.getMeiShilist();
				else this.getMeiShilistOffline();
				break;
		   default:break;
		 }
		return false;
	}
	@Override
	protected void onResume() {
		// Paired with StatService.onPause below so the statistics library sees when this page is
		// in front.
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	private void getMeiShilistOffline() {
		// Captured on the UI thread before the thread starts, so a pick made while this fetch runs
		// cannot change the tag on its messages.
		final int gen = this.generation;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				List.this.isloading = true;
				Sqlite3 db = new Sqlite3(Util.dbfile);				
				Message msg = new Message();
				msg.arg1 = 3;
				List.this.myHandler.sendMessage(msg);
				String where="",sql="";
				// Each filter appends " and ..." after the join condition a.sid=b.sid, so none,
				// one or both filters can apply. A district takes in its business areas.
				if(!List.this.aid.equals("0")){
					where = String.format(Locale.CHINA,"%s and b.aid in (select aid from sc_area where aid=%d or pid=%d) ", where,sqlId(List.this.aid),sqlId(List.this.aid));
				}
				if(!List.this.catid.equals("0")){
					where = String.format(Locale.CHINA,"%s and b.catid=%d ", where,sqlId(List.this.catid));
				}
				// With aid "5", catid "3" and page 2, where becomes " and b.aid in (select aid
				// from sc_area where aid=5 or pid=5)  and b.catid=3 " and the query ends with
				// limit 10,10.
				sql = String.format(Locale.CHINA,"select a.sid,a.albumid,a.name as title,a.thumb,a.tj_des,b.name,b.subname,b.avgsort,b.map_lat,b.map_lng " +
						   "from sc_shop_dishes as a,sc_shops as b " +
						   "where a.sid=b.sid %s order by a.posttime desc limit %d,%d",
						   where,(List.this.page-1)*List.this.pagesize,List.this.pagesize);
				Cursor cur = db.query(sql);
				// A null or closed cursor shows the no-more message instead of rows; the hide
				// message below is sent in both cases.
				if(cur != null && !cur.isClosed()){
				  while (cur.moveToNext()){
					 Map<String, String> map = new HashMap<String, String>();
					 // avgsort is on a 10-point scale, shown as five stars
					 float sort;
					 // A row whose avgsort does not parse is skipped; for example "7" gives sort
					 // 3.5.
					 try { sort = Float.parseFloat(cur.getString(7)) / 2; } catch (NumberFormatException e) { Log.e(Util.tag,e.getMessage()); continue; }
					 String thumb = cur.getString(3);
					 String name = cur.getString(5);
					 String subname = cur.getString(6);					
					 // The thumbnail is looked for under the app path; if it is absent, url is set
					 // so it can be fetched and logo falls back to uploads/noimg.gif, otherwise
					 // logo is the local file.
					 map.put("file",String.format("%s/%s",Util.getAppPath(),thumb));
					 if(!new File(map.get("file")).exists()){
						 map.put("url",String.format("http://www.dishes.example/%s",thumb));
						 map.put("logo",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
					 }
					 else map.put("logo",map.get("file"));  
					 map.put("sid",cur.getString(0));
					 map.put("albumid",cur.getString(1));	
					 // The database may give subname as null or as the text "null", and either is
					 // left out; name "A" with subname "B" becomes "A(B)".
					 if(subname != null && !subname.equals("") && !subname.equals("null")){	
						name = String.format("%s(%s)",name,subname);
					 }
					 map.put("name",name);
					 map.put("title",cur.getString(2));		
					 // Star n is start_02 when sort reaches n, start_01 when sort is above n-1,
					 // and start_00 otherwise; sort 3.5 gives start_02 for stars 1 to 3, start_01
					 // for star 4 and start_00 for star 5.
					 map.put("start1",String.format("%d",sort >= 1 ? R.drawable.start_02 : (sort > 0 ? R.drawable.start_01 : R.drawable.start_00)));
					 map.put("start2",String.format("%d",sort >= 2 ? R.drawable.start_02 : (sort > 1 ? R.drawable.start_01 : R.drawable.start_00)));
					 map.put("start3",String.format("%d",sort >= 3 ? R.drawable.start_02 : (sort > 2 ? R.drawable.start_01 : R.drawable.start_00)));
					 map.put("start4",String.format("%d",sort >= 4 ? R.drawable.start_02 : (sort > 3 ? R.drawable.start_01 : R.drawable.start_00)));
					 map.put("start5",String.format("%d",sort >= 5 ? R.drawable.start_02 : (sort > 4 ? R.drawable.start_01 : R.drawable.start_00)));
					 map.put("lat",cur.getString(8));
					 map.put("lng",cur.getString(9));
					 // tj_des becomes a flag: "1" for text of 10 or more characters, "0"
					 // otherwise.
					 map.put("tj_des",cur.getString(4).length() < 10 ? "0" : "1");
					 // No location is read offline, so juli holds a fixed label instead of a
					 // distance.
					 map.put("juli","离线");
					 Message msg1 = new Message();
					 msg1.arg1 = 1;
					 msg1.arg2 = gen;
					 msg1.obj = map;	
					 List.this.myHandler.sendMessage(msg1);
				  }		
				  cur.close();
				}
				else Dialog.messageBox(List.this,"后面没有了");
				// Tagged with gen so that a stale fetch cannot hide the footer of a newer one.
				Message msg1 = new Message();
				msg1.arg1 = 2;
				msg1.arg2 = gen;
				List.this.myHandler.sendMessage(msg1);
				db.close();				
				// Only the fetch of the current generation clears isloading; a stale fetch leaves
				// the flag to the newer fetch that set it.
				if(gen == List.this.generation) List.this.isloading = false;
			}
		}).start();		
	}
	/**
	 * Requests one page from Util.album with the filters, the page and the current location, posts
	 * each parsed row and stores it locally through saveTuiJianData.
	 */
	private void getMeiShilist() {
		final int gen = this.generation;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				List.this.isloading = true;
				// location[0] is sent as lat and location[1] as lng.
				double[] location = Location.getBaiDuLocation(List.this);					   
				Message msg = new Message();
				msg.arg1 = 3;
				List.this.myHandler.sendMessage(msg);
				// Util.getMobile supplies the base parameter map, and the filter, paging and
				// location fields are added to it.
				Map<String,Object> param = Util.getMobile();
				param.put("city_id",Util.city);
				param.put("aid",List.this.aid);
				param.put("catid",List.this.catid);
				param.put("order",List.this.order);
				param.put("page", List.this.page);
				param.put("pagesize", List.this.pagesize);
				param.put("lat",location[0]);
				param.put("lng",location[1]);
				HttpClient client = new HttpClient();
				String json = client.getHtml(Util.album, "utf-8",param);
				if(json != null && !json.equals("")){
				  try {
					JSONArray array = new JSONArray(json);
					// One database handle is opened per page and shared by every saveTuiJianData
					// call for that page.
					Sqlite3 db = new Sqlite3(Util.dbfile);
					for(int i=0; i<array.length(); i++ ){
					  // A row with a missing field or an avgsort that does not parse is logged and
					  // skipped, and the loop goes on with the next row.
					  try{
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						float sort = Float.parseFloat(obj.getString("avgsort")) / 2;
						String thumb = obj.getString("thumb");
						String name = obj.getString("name");
						String subname = obj.getString("subname");						
						map.put("file",String.format("%s/%s",Util.getAppPath(),thumb));
						if(!new File(map.get("file")).exists()){
							 map.put("url",String.format("http://www.dishes.example/%s",thumb));
							 map.put("logo",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
						}
						else map.put("logo",map.get("file"));
						map.put("sid",obj.getString("sid"));
						map.put("albumid",obj.getString("albumid"));
						// Unlike the offline path, only an empty subname is left out here.
						if(!subname.equals("")){
							name = String.format("%s(%s)",name,subname);
						}
						map.put("name",name);
						map.put("title",obj.getString("title"));
						map.put("start1",String.format("%d",sort >= 1 ? R.drawable.start_02 : (sort > 0 ? R.drawable.start_01 : R.drawable.start_00)));
						map.put("start2",String.format("%d",sort >= 2 ? R.drawable.start_02 : (sort > 1 ? R.drawable.start_01 : R.drawable.start_00)));
						map.put("start3",String.format("%d",sort >= 3 ? R.drawable.start_02 : (sort > 2 ? R.drawable.start_01 : R.drawable.start_00)));
						map.put("start4",String.format("%d",sort >= 4 ? R.drawable.start_02 : (sort > 3 ? R.drawable.start_01 : R.drawable.start_00)));
						map.put("start5",String.format("%d",sort >= 5 ? R.drawable.start_02 : (sort > 4 ? R.drawable.start_01 : R.drawable.start_00)));
						map.put("lat",obj.getString("map_lat"));
						map.put("lng",obj.getString("map_lng"));
						map.put("tj_des",obj.getString("tj_des").length() < 10 ? "0" : "1");
						map.put("juli",obj.getString("juli"));
						Message msg1 = new Message();
						msg1.arg1 = 1;
						msg1.arg2 = gen;
						msg1.obj = map;	
						// The row is posted for display before it is saved, so a failed save still
						// leaves it on screen.
						List.this.myHandler.sendMessage(msg1);
						List.this.saveTuiJianData(obj,db);	
					  }
					  catch (JSONException e) {
						  Log.e(Util.tag,e.getMessage());							  
					  }
					  catch (NumberFormatException e) {
						  Log.e(Util.tag,e.getMessage());
					  }							 
					}
					db.close();
					msg = new Message();
					// A page shorter than pagesize means there are no more rows: 7 rows of 10 send
					// 4, while 10 rows send 2.
					msg.arg1 = array.length() < List.this.pagesize ? 4 : 2;
					msg.arg2 = gen;
					List.this.myHandler.sendMessage(msg);
				  } catch (JSONException e) {
					Log.e(Util.tag,e.getMessage());
				 }
				}
				else{
				    Message msg1 = new Message();
					msg1.arg1 = 4;
					msg1.arg2 = gen;
					List.this.myHandler.sendMessage(msg1);
					// Only a null or empty response clears ishave, and that stops every later
					// scroll-triggered load until a new pick.
					if(gen == List.this.generation) List.this.ishave = false;
				}
				if(gen == List.this.generation) List.this.isloading = false;
			}
		}).start();		
	}
	// reads a numeric id for use as an SQL integer literal
	private static long sqlId(String s){
		// Trims first, so " 12 " gives 12; empty or non-numeric text throws NumberFormatException.
		return Long.parseLong(s.trim());
	}
	// escapes single quotes for use inside an SQL string literal
	private static String sqlText(String s){
		// Doubling each quote keeps a value like it's inside the literal as it''s.
		return s.replace("'", "''");
	}
	/**
	 * Stores one server row in three steps: the dish by albumid into sc_shop_dishes, its shop by
	 * sid into sc_shops, then the shop's aid and catid; a JSONException on any field stops the
	 * remaining steps.
	 */
	private void saveTuiJianData(JSONObject obj,Sqlite3 db){
			try {
				int sid = obj.getInt("sid");
				int albumid = obj.getInt("albumid");
				String time = obj.getString("time");
				String addtime = obj.getString("addtime");
				String sql="";
				// The stored dish's posttime, compared with the row's time, decides between
				// update, insert or leaving the dish as it is.
				Map<String,String> map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shop_dishes where albumid=%d",albumid));
				if(map != null && map.size() > 0){
				  // An equal posttime means the stored dish is current; only its shop is updated below.
				  if(!time.equals(map.get("posttime"))){
				  sql = String.format(Locale.CHINA,"update sc_shop_dishes set sid=%d,name='%s',thumb='%s',des='%s',tj_des='%s',comments=%d,likes=%d,posttime='%s',thumb_type=1 where albumid=%d",
						  sid,sqlText(obj.getString("title")),sqlText(obj.getString("thumb")),sqlText(obj.getString("des")),
						  sqlText(obj.getString("tj_des")),obj.getInt("comments"),obj.getInt("likes"),sqlText(time),albumid);
				  db.exec(sql);
				  }
				}
				else{
				   sql = String.format(Locale.CHINA,"insert into sc_shop_dishes (albumid,sid,name,thumb,des,tj_des,comments,likes,posttime,thumb_type) " +
						                             "values (%d,%d,'%s','%s','%s','%s',%d,%d,'%s',1)",
						   albumid,sid,sqlText(obj.getString("title")),sqlText(obj.getString("thumb")),
						   sqlText(obj.getString("des")),sqlText(obj.getString("tj_des")),obj.getInt("comments"),obj.getInt("likes"),sqlText(time));
				   db.exec(sql);
				}
				// A stored shop is rewritten only when its posttime differs from the row's
				// addtime; a missing shop is inserted with posttime 1.
				map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_shops where sid=%d",sid));
				if(map != null && map.size() > 0){
				   if(!addtime.equals(map.get("posttime"))){				
				     sql = String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',avgsort='%s' where sid=%d",
				        sqlText(obj.getString("name")),sqlText(obj.getString("subname")),sqlText(obj.getString("avgsort")),sid);
				     db.exec(sql);
				   }
				}
				else{					
				   sql = String.format(Locale.CHINA,"insert into sc_shops (sid,name,subname,avgsort,posttime) " +
						                             "values (%d,'%s','%s','%s',1)",
				        sid,sqlText(obj.getString("name")),sqlText(obj.getString("subname")),sqlText(obj.getString("avgsort")));
				   db.exec(sql);
				}
				// the shop's area and category, which the offline filters read
				db.exec("update sc_shops set aid=?,catid=? where sid=?", new Object[]{obj.getInt("aid"), obj.getInt("catid"), sid});
			} 
			catch (JSONException e) {
				 Log.e(Util.tag,e.getMessage());
			}
			catch (android.database.SQLException e) {
				 // Another fetch (an earlier filter's) stored this row first.
				 Log.e(Util.tag,e.getMessage());
			}
	}
}
