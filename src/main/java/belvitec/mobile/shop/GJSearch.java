/*
 * Runs an advanced shop search. The user picks area, type and order through PopWin pickers and
 * types a price range, and submitting swaps the form for a paged result list. Each page is fetched
 * from the search-by-key endpoint on a worker thread, which reads the current location, posts
 * every parsed shop to the main thread as an arg1 3 message and signals the end with arg1 4. Each
 * shop is also upserted into the local sc_shops table by sid, and a stored row is rewritten only
 * when its posttime differs. Filter fields are set on the main thread and read by the worker when
 * a page starts.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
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
import belvitec.mobile.ui.PopWin;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class GJSearch extends Activity implements OnClickListener,Callback,OnScrollListener{
	
	private Handler myHandler = new Handler(this);
	/**
	 * The filters are sent to the server as they are. They hold "0" until a picker reports a
	 * choice, and the prices stay empty until submit.
	 */
	private String aid = "0";private String catid = "0";private String order = "0";private String price1="";private String price2="";
	/**
	 * isloading is volatile because the worker clears it while the scroll handler reads it on the
	 * main thread.
	 */
	private int page=1;private int pagesize=10;private volatile boolean isloading = false;
	private ShopAdapter adapter;private LinearLayout footv;private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sp_gjsearch);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This only warns. search() later does nothing at all while offline.
		if(!Common.readNetWorkState(this))
		{
			Dialog.messageBox(this, "网络未打开，请先开启网络");
		}

		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView)findViewById(R.id.menu_title)).setText("高级搜索");
		
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_add_shop);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.review_b_c).setOnClickListener(this);
		findViewById(R.id.review_e_c).setOnClickListener(this);
		findViewById(R.id.review_h_c).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		((TextView)footv.findViewById(R.id.load_text)).setText("正在努力查询中，请稍后...");
		adapter = new ShopAdapter(this);
		listView = (ListView) findViewById(R.id.home_listview);
		listView.setOnScrollListener(this);
		listView.addFooterView(footv, null, true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			if(Util.Uid == 0)
			{
				startActivity(new Intent(this,Login.class));
			}
			if (Util.Uid > 0) {
				startActivity(new Intent(this, AddShop.class));
			}
			break;
		case R.id.review_b_c:
			// myHandler is passed along, and handleMessage reads the area, type and order choices
			// from messages 11, 12 and 13.
			PopWin.showSelectArea(this, myHandler,R.id.menu_back);
			break;
		case R.id.review_e_c:
			PopWin.showSelectType(this, myHandler,R.id.menu_back);
			break;
		case R.id.review_h_c:
			PopWin.showSelectOrder(this,myHandler,R.id.menu_back,1);
			break;
		case R.id.submit:
			// The prices are read only at submit, so later pages reuse the same range.
			price1 = ((EditText)findViewById(R.id.start1)).getText().toString();
			price2 = ((EditText)findViewById(R.id.start2)).getText().toString();
			// The form is hidden and the result list shown before the first page is requested.
			findViewById(R.id.search_ui).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			search();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case 3:
			Map<String, String> map = (Map<String, String>) msg.obj;
			adapter.addObject(map);
			break;
		case 4:
			listView.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		case 11:
			map = (Map<String,String>)msg.obj;
			// A name of 不限 shows bname. Any other name, 全城 included, reaches the else branch, so
			// aid always ends as the map's aid value.
			if (map.get("name").equals("全城")) {
				((TextView) findViewById(R.id.sel_area)).setText("全城");
				aid = "0";
			}
			if (map.get("name").equals("不限")) {
				((TextView) findViewById(R.id.sel_area)).setText(map
						.get("bname"));
				aid = map.get("aid");
			} else {
				((TextView) findViewById(R.id.sel_area)).setText(map
						.get("name"));
				aid = map.get("aid");
			}
			break;
		case 12:
			map = (Map<String,String>)msg.obj;
			((TextView) findViewById(R.id.sel_type)).setText(map.get("name"));
			catid = map.get("catid");
			break;
		case 13:
			map = (Map<String,String>)msg.obj;
			((TextView) findViewById(R.id.sel_order)).setText(map.get("name"));
			// The order code comes from the picker map's val key, not from its name.
			order= map.get("val");
			break;
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE  && !isloading)
		{
			// This is the same footer-position trigger as in the nearby list: it matches only
			// while the footer is the last visible row.
			if(view.getLastVisiblePosition() == adapter.getCount())
			{
				page++;
				search();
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

	private void search() {
		// When offline, no footer is shown, no message is sent and isloading is left unchanged.
		if(Common.readNetWorkState(this))
		{
			footv.setVisibility(View.VISIBLE);
			isloading = true;
			new Thread(new Runnable(){
				@Override
				public void run() {
					// The location is fetched again for each page, so later pages can use a newer
					// position than the first.
					double[] local = Location.getBaiDuLocation(GJSearch.this);
					Map<String, Object> map = Util.getMobile();
					map.put("city_id", Util.city);
					map.put("aid", aid);
					map.put("catid", catid);
					map.put("order", order);
					map.put("price1", price1);
					map.put("price2", price2);
					map.put("page", page);
					map.put("pagesize", pagesize);
					map.put("lat", local[0]);
					map.put("lng", local[1]);
					String html =new HttpClient().getHtml(Util.searchByKey,"utf-8",map);
					if(html != null && !html.equals("")){
						try {
							JSONArray json = new JSONArray(html);
							// Opened per page, only after the reply parses as an array, and closed
							// once the loop ends.
							Sqlite3 db = new Sqlite3(Util.dbfile);
							for(int i=0;i<json.length();i++){
								
								try {
									JSONObject jsonobj = json.getJSONObject(i);
									Map<String,String> item = new HashMap<String,String>();
									// The mapping matches the star slots below. For example,
									// avgsort 3 → 1.5 gives start_02, start_01, then three
									// start_00.
									float avgsort = Float.parseFloat(jsonobj.getString("avgsort")) / 2;
									String thumb = jsonobj.getString("thumb");
									String name = jsonobj.getString("name");
									String subname = jsonobj.getString("subname");
									item.put("file", String.format("%s/%s", Util.getAppPath(),thumb));
									if(!new File(item.get("file")).exists())
									{
										item.put("url", String.format("http://www.images.example/%s", thumb));
										item.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
									}else{
										item.put("logo", item.get("file"));
									}
									item.put("sid", jsonobj.getString("sid"));
									if(!subname.equals("")){
										name = String.format("%s(%s)", name, subname);
									}
									
									item.put("name",name);
									item.put("start1", String.format("%d",avgsort>=1 ? R.drawable.start_02 : (avgsort > 0 ? R.drawable.start_01 : R.drawable.start_00)));
									item.put("start2", String.format("%d",avgsort>=2 ? R.drawable.start_02 : (avgsort > 1 ? R.drawable.start_01 : R.drawable.start_00)));
									item.put("start3", String.format("%d",avgsort>=3 ? R.drawable.start_02 : (avgsort > 2 ? R.drawable.start_01 : R.drawable.start_00)));
									item.put("start4", String.format("%d",avgsort>=4 ? R.drawable.start_02 : (avgsort > 3 ? R.drawable.start_01 : R.drawable.start_00)));
									item.put("start5", String.format("%d",avgsort>=5 ? R.drawable.start_02 : (avgsort > 4 ? R.drawable.start_01 : R.drawable.start_00)));
									item.put("price", jsonobj.getString("avgprice"));
									item.put("lat", jsonobj.getString("map_lat"));
									item.put("lng", jsonobj.getString("map_lng"));
									item.put("tel", jsonobj.getString("tel"));
									item.put("juli", jsonobj.getString("juli"));
									// The time field is read here, before the message is sent. A
									// shop without it throws, is logged and is never shown.
									syncSaveData(db,jsonobj.getString("sid"),jsonobj.getString("time"),jsonobj);
									Message msg = new Message();
									msg.arg1 = 3;
									msg.obj = item;									
									myHandler.sendMessage(msg);
								} catch (JSONException e) {
									Log.e(Util.tag, e.getMessage());
								} catch (NumberFormatException e) {
									Log.e(Util.tag, e.getMessage());
								}
								
							}
							db.close();
							// A page shorter than pagesize, or an empty array, sends the end
							// message after all item messages for that page.
							if(json.length()<pagesize){
								Message msg = new Message();
								msg.arg1 = 4;
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							Log.e(Util.tag, e.getMessage());
						}
					}else{
						Message msg = new Message();
						msg.arg1 = 4;
						myHandler.sendMessage(msg);
					}
					// Cleared even after a parse failure, so the scroll handler can ask for the
					// next page.
					isloading = false;
				}
			}).start();
		}
	}

	// 把单引号加倍，使值可放进SQL字符串字面量
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 当有新数据时同步save数据
	 * @param db
	 * @param sid
	 * @param posttime
	 * @param json
	 */
	private void syncSaveData(Sqlite3 db,String sid,String posttime,JSONObject json)
	{
		try{
			// Looks up the stored posttime for this sid. A null result is taken to mean that no
			// row is stored yet.
			Map<String,String> map = db.getRow(String.format("select posttime from sc_shops where sid='%s'", escapeSql(sid)));
			if(map !=null){
				// Writes only when the stored posttime is missing or differs from the incoming
				// one; an equal value skips the update.
				if(!map.containsKey("posttime") || !map.get("posttime").equals(posttime))
				{
					// Locale.CHINA fixes the digits printed by %d. sids, aid and catid come from
					// getInt, so a non-integer value throws and nothing is written.
					String sql = String.format(Locale.CHINA,
							"update sc_shops set sids=%d,aid=%d,catid=%d,name='%s',c_dianhua='%s',thumb='%s',map_lng='%s',map_lat='%s',avgsort='%s',avgprice='%s',posttime='%s',reviews='%s' where sid='%s'",
							json.getInt("sids"),json.getInt("aid"),json.getInt("catid"),escapeSql(json.getString("name")),escapeSql(json.getString("tel")),escapeSql(json.getString("thumb")),escapeSql(json.getString("map_lng")),escapeSql(json.getString("map_lat")),escapeSql(json.getString("avgsort")),escapeSql(json.getString("avgprice")),escapeSql(json.getString("time")),escapeSql(json.getString("reviews")),escapeSql(sid));
					db.exec(sql);
				}			
			}
			else{
				// The insert uses the same columns as the update, with sid as the first value.
				String sql = String.format(Locale.CHINA,
						"insert into sc_shops (sid,sids,aid,catid,name,c_dianhua,thumb,map_lng,map_lat,avgsort,avgprice,posttime,reviews) values ('%s',%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s','%s','%s')",
						escapeSql(sid),json.getInt("sids"),json.getInt("aid"),json.getInt("catid"),escapeSql(json.getString("name")),escapeSql(json.getString("tel")),escapeSql(json.getString("thumb")),escapeSql(json.getString("map_lng")),escapeSql(json.getString("map_lat")),escapeSql(json.getString("avgsort")),escapeSql(json.getString("avgprice")),escapeSql(json.getString("time")),escapeSql(json.getString("reviews")));
				db.exec(sql);
			}
		}
		catch(JSONException e){
			// A missing or mistyped field is only logged; the caller still shows the shop.
			Log.e(Util.tag, e.getMessage());
		}
		
	}
}
