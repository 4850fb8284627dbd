/*
 * Shows a paged list of shops filtered by area, category and sort order, loading each page of ten
 * rows on a background thread from the server when the network is up, or from the local database
 * file Util.dbfile otherwise. Loader threads turn each row into a string map and post it to
 * myHandler, and handleMessage adds it to the ShopAdapter on the UI thread; arg1 1 carries a row
 * and arg1 2 marks the end of the list. Scrolling to the footer asks for the next page. A pick
 * from the area, type or order pop-ups (arg1 11 to 13) clears the list, resets page to 1 and
 * raises generation, so late rows from the old filter are ignored. The online loader also stores
 * every received shop row locally through Util.syncSaveShopData.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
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

public class List extends Activity 
	implements View.OnClickListener, AbsListView.OnScrollListener, Handler.Callback {
	
	private ListView listView;
	private LinearLayout footv;
	private ShopAdapter adapter;
	private Handler myHandler = new Handler(this);
	/**
	 * Set before a loader thread starts and cleared by it when the page is loaded, unless a new
	 * pick has started another; the scroll listener checks it so one page is not requested twice
	 * at once.
	 */
	private volatile boolean isloading = false;
	private int page = 1;
	/**
	 * Used both as the page length sent or queried and as the end-of-list threshold: a page with
	 * fewer rows than this is treated as the last.
	 */
	private int pagesize = 10;
	/**
	 * "0" in aid or catid means no filter. For order, "0" or any code the offline query does not
	 * know sorts by newest posttime; online, the value is sent unchanged.
	 */
	private String aid = "0";
	private String catid = "0";
	private String order = "0";
	/**
	 * Raised by each new pick; a loader's messages carry the value it started with in arg2, so rows
	 * of an earlier pick are dropped.
	 */
	private int generation = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sp_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The starting intent must carry string extras aid and catid; a missing one makes the
		// equals checks below throw.
		aid = getIntent().getExtras().getString("aid");
		catid = getIntent().getExtras().getString("catid");
		
		if (!aid.equals("0"))
		{
			TextView v = (TextView)findViewById(R.id.home_sel_area);
			v.setText(getIntent().getExtras().getString("aidname"));
		}
		
		if (!catid.equals("0"))
		{
			TextView v = (TextView)findViewById(R.id.home_sel_type);
			v.setText(getIntent().getExtras().getString("catname"));
		}
		
		TextView tv = (TextView)findViewById(R.id.menu_title);
		tv.setText("商户列表");
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		
		tv = (TextView)findViewById(R.id.menu_share);
		tv.setBackgroundResource(R.drawable.menu_add_shop);
		tv.setOnClickListener(this);
		
		footv = (LinearLayout)LayoutInflater.from(this).inflate(
    			R.layout.loading, null);
		adapter = new ShopAdapter(this);
		listView = (ListView)findViewById(R.id.home_listview);
		listView.setOnScrollListener(this);
		// The footer is added before the adapter is set and sits at position adapter.getCount(),
		// which the idle-scroll check compares against.
		listView.addFooterView(footv, null, true);  
		listView.setAdapter(adapter);

		// The first page comes from the server or the local database depending on network state;
		// the same choice is made for every later page.
		if (Common.readNetWorkState(this)){
			fillAdapter(adapter);
		}else{
			fillAdapterOffline(adapter);
		}
		
		findViewById(R.id.home_fujing).setOnClickListener(this);
		findViewById(R.id.home_sel_area).setOnClickListener(this);
		findViewById(R.id.home_sel_type).setOnClickListener(this);
		findViewById(R.id.home_sel_order).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.home_fujing:
				startActivity(new Intent(this,FuJin.class));
				break;
			case R.id.home_sel_area:
				PopWin.showSelectArea(this, myHandler, R.id.home_sel_area);
				break;
			case R.id.home_sel_type:
				PopWin.showSelectType(this, myHandler, R.id.home_sel_type);
				break;
			case R.id.home_sel_order:
				PopWin.showSelectOrder(this, myHandler, R.id.home_sel_order, 1);
				break;
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
			case R.id.menu_share:
				// The two checks are separate, so Uid 0 opens login, a positive Uid opens the
				// add-shop screen, and a negative Uid opens neither.
				if (Util.Uid == 0)
					startActivity(new Intent(this,Login.class));
				if (Util.Uid > 0)
					startActivity(new Intent(this,AddShop.class));
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (isloading == false) {
				// Reaching the footer means the last row was shown: with 10 rows, positions 0 to 9
				// are rows and 10 is the footer, so a last visible position of 10 equals
				// getCount(). page is raised before the loader thread reads it.
				if (view.getLastVisiblePosition() == adapter.getCount()) {
					page++;
					if (Common.readNetWorkState(this)){
						fillAdapter(adapter);
					}else{
						fillAdapterOffline(adapter);
					}
				}
			}
			break;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Only loader messages are checked against generation; pick messages (11 to 13) are always
		// handled.
		if ((msg.arg1 == 1 || msg.arg1 == 2) && msg.arg2 != generation) return false;
		switch (msg.arg1)
		{
			case 1:
				adapter.addObject((Map<String, String>)msg.obj);
				break;
			case 2:
				// Once the footer is gone, the last visible position can at most be getCount()
				// minus one, so scrolling no longer starts loads until a new pick adds it back.
				listView.removeFooterView(footv);
				Dialog.messageBox(this, "后面没有了");
				break;
			case 11:
				Map<String, String> areaItem = (Map<String, String>)msg.obj;
				if (areaItem.get("name").equals("全城"))
				{
					((TextView)findViewById(R.id.home_sel_area)).setText("全城");
					aid = "0";
				}
				// For an item named 不限 the label shows the item's bname instead of its name; both
				// branches take aid from the item.
				if (areaItem.get("name").equals("不限"))
				{
					((TextView)findViewById(R.id.home_sel_area)).setText(areaItem.get("bname"));
					aid = areaItem.get("aid");
				}
				else
				{
					((TextView)findViewById(R.id.home_sel_area)).setText(areaItem.get("name"));
					aid = areaItem.get("aid");
				}
				// Old rows are cleared so the newly filtered results do not append to them, and the
				// list starts again from page 1 with its loading footer.
				adapter.clear();
				page = 1;
				// Raising generation makes the running loader's rows and end message stale, and
				// stops that loader from clearing isloading, which the new loader has set.
				generation++;
				// The footer may have been removed when the previous filter reached its end, so it
				// is re-added before loading.
				if (listView.getFooterViewsCount() == 0) listView.addFooterView(footv, null, true);
				if (Common.readNetWorkState(this)){
					fillAdapter(adapter);
				}else{
					fillAdapterOffline(adapter);
				}
				break;
			case 12:
				Map<String, String> typeItem = (Map<String, String>)msg.obj;
				((TextView)findViewById(R.id.home_sel_type)).setText(typeItem.get("name"));
				catid = typeItem.get("catid");
				adapter.clear();
				page = 1;
				generation++;
				if (listView.getFooterViewsCount() == 0) listView.addFooterView(footv, null, true);
				if (Common.readNetWorkState(this)){
					fillAdapter(adapter);
				}else{
					fillAdapterOffline(adapter);
				}
				break;
			case 13:
				Map<String, String> orderItem = (Map<String, String>)msg.obj;
				((TextView)findViewById(R.id.home_sel_order)).setText(orderItem.get("name"));
				order = orderItem.get("val");
				adapter.clear();
				page = 1;
				generation++;
				if (listView.getFooterViewsCount() == 0) listView.addFooterView(footv, null, true);
				if (Common.readNetWorkState(this)){
					fillAdapter(adapter);
				}else{
					fillAdapterOffline(adapter);
				}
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
	
	private void fillAdapterOffline(final ShopAdapter adapter) {
		isloading = true;
		// Captured on the UI thread so every message from this thread carries the pick it was
		// started for.
		final int gen = generation;
		new Thread(new Runnable() {
			public void run() {
			
			// quotes are doubled so the ids stay inside the SQL string literals; a district also
			// matches the business areas under it
			String where = "";
			if (!aid.equals("0"))
				where = String.format(Locale.CHINA, "and (aid='%1$s' or aid in (select aid from sc_area where pid='%1$s')) ", aid.replace("'", "''"));
			
			if (!catid.equals("0"))
				where = where.concat(String.format(Locale.CHINA, "and catid='%s'", catid.replace("'", "''")));
			
			// Order codes 1 to 6 pick reviews, sort1, sort2 or sort3 descending, or avgprice
			// ascending or descending.
			String orderBy = "posttime desc";
			if ("1".equals(order))
			{
				orderBy = "reviews desc";
			}
			else if ("2".equals(order))
			{
				orderBy = "sort1 desc";
			}
			else if ("3".equals(order))
			{
				orderBy = "sort2 desc";
			}
			else if ("4".equals(order))
			{
				orderBy = "sort3 desc";
			}
			else if ("5".equals(order))
			{
				orderBy = "avgprice asc";
			}
			else if ("6".equals(order))
			{
				orderBy = "avgprice desc";
			}
			
			// Page 3 gives an offset of (3 - 1) * 10 = 20, so the query ends with limit 20,10 and
			// returns rows 21 to 30.
			int pagestat = (page - 1) * pagesize;
			
			String sql = String.format(Locale.CHINA, 
					"select sid,name,thumb,avgsort,map_lat,map_lng,c_dianhua,avgprice,sids from sc_shops where 1=1 %s order by %s limit %d,%d",
					where,
					orderBy,pagestat,pagesize);
			
			Sqlite3 db = new Sqlite3(Util.dbfile);
			Cursor cur = db.query(sql);
			
			if (cur != null && cur.isClosed() == false)
			{
				while (cur.moveToNext())
				{
					Map<String, String> map = new HashMap<String, String>();
					String thumb = cur.getString(2);
					map.put("sid", cur.getString(0));
					map.put("sids", cur.getString(8));
					map.put("name", cur.getString(1));
					float sort;
					try {
						// A row whose avgsort does not parse is logged and skipped, but it is
						// still counted by getCount() below.
						sort = Float.parseFloat(cur.getString(3));
					} catch (NumberFormatException e) {
						Log.e(Util.tag, e.getMessage());
						continue;
					}
					// Star i gets start_02 when sort >= i, start_01 when sort lies strictly
					// between i - 1 and i, else start_00; sort 3.5 gives three start_02, then
					// start_01, then start_00.
					map.put("start1", String.format("%d",
							sort >= 1 ? R.drawable.start_02 : (sort > 0 ? R.drawable.start_01 : R.drawable.start_00)));
					map.put("start2", String.format("%d",
							sort >= 2 ? R.drawable.start_02 : (sort > 1 ? R.drawable.start_01 : R.drawable.start_00)));
					map.put("start3", String.format("%d",
							sort >= 3 ? R.drawable.start_02 : (sort > 2 ? R.drawable.start_01 : R.drawable.start_00)));
					map.put("start4", String.format("%d",
							sort >= 4 ? R.drawable.start_02 : (sort > 3 ? R.drawable.start_01 : R.drawable.start_00)));
					map.put("start5", String.format("%d",
							sort >= 5 ? R.drawable.start_02 : (sort > 4 ? R.drawable.start_01 : R.drawable.start_00)));
					map.put("price", cur.getString(7));
					map.put("lat", cur.getString(4));
					map.put("lng", cur.getString(5));
					map.put("tel", cur.getString(6));
					// No location is used offline, so juli gets a fixed text instead of a
					// distance.
					map.put("juli", "离线");
					
					map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
					File file = new File(map.get("file"));
					
					// Without a local thumbnail the row gets a url key for it and its logo falls
					// back to uploads/noimg.gif under the app path.
					if (!file.exists())
					{
						map.put("url",String.format("http://www.catering.example/%s",thumb));
						map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
					}
					else
					{
						map.put("logo", map.get("file"));
					}

					Message msg = new Message();
					msg.arg1 = 1;
					msg.arg2 = gen;
					msg.obj = map;
					myHandler.sendMessage(msg);
				}
				// A page shorter than pagesize is the last one, as online.
				if (cur.getCount() < pagesize)
				{
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
				}
				cur.close();
			}
			else
			{
				Message msg = new Message();
				msg.arg1 = 2;
				msg.arg2 = gen;
				myHandler.sendMessage(msg);
			}
			
			db.close();
			
			// A newer pick owns the flag, so only a loader of the current generation clears it.
			if (gen == generation) isloading = false;
			}
		}).start();
	}
	
	private void fillAdapter(final ShopAdapter adapter) {
		isloading = true;
		final int gen = generation;
		new Thread(new Runnable() {
			public void run() {
				// loc[0] is sent as lat and loc[1] as lng.
				double[] loc = Location.getBaiDuLocation(List.this);
				
				Map<String, Object> params = Util.getMobile();
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("aid", aid);
				params.put("catid", catid);
				params.put("order", order);
				params.put("pagesize", pagesize);
				params.put("lat", loc[0]);
				params.put("lng", loc[1]);

				String html = new HttpClient().getHtml(Util.shopurl, "utf-8", params);
				// A null or empty response is treated as the end of the list.
				if (html == null || html.equals("")) {
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = gen;
					myHandler.sendMessage(msg);
					if (gen == generation) isloading = false;
					return;
				}
				try {
					JSONArray json = new JSONArray(html);
					Sqlite3 db = new Sqlite3(Util.dbfile);
					for (int i = 0; i < json.length(); i++) {
						// Each row has its own try, so a row with a missing key or a non-numeric
						// avgsort is logged and skipped while the others still load.
						try {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject row = json.getJSONObject(i);
							float sort = Float.parseFloat(row
									.getString("avgsort"));
							String thumb = row.getString("thumb");

							map.put("file", String.format("%s/%s",
									Util.getAppPath(), thumb));
							File file = new File(map.get("file"));

							if (!file.exists()) {
								map.put("url", String.format(
										"http://www.catering.example/%s",
										thumb));
								map.put("logo", String.format("%s/uploads/noimg.gif",	Util.getAppPath()));
							} else {
								map.put("logo", map.get("file"));
							}
							
							map.put("sid", row.getString("sid"));
							map.put("sids", row.getString("sids"));
							map.put("name", row.getString("name"));
							
							map.put("start1", String.format("%d",
									sort >= 1 ? R.drawable.start_02
											: (sort > 0 ? R.drawable.start_01
													: R.drawable.start_00)));
							map.put("start2", String.format("%d",
									sort >= 2 ? R.drawable.start_02
											: (sort > 1 ? R.drawable.start_01
													: R.drawable.start_00)));
							map.put("start3", String.format("%d",
									sort >= 3 ? R.drawable.start_02
											: (sort > 2 ? R.drawable.start_01
													: R.drawable.start_00)));
							map.put("start4", String.format("%d",
									sort >= 4 ? R.drawable.start_02
											: (sort > 3 ? R.drawable.start_01
													: R.drawable.start_00)));
							map.put("start5", String.format("%d",
									sort >= 5 ? R.drawable.start_02
											: (sort > 4 ? R.drawable.start_01
													: R.drawable.start_00)));
							map.put("price", row.getString("avgprice"));
							map.put("lat", row.getString("map_lat"));
							map.put("lng", row.getString("map_lng"));
							map.put("tel", row.getString("tel"));
							map.put("juli", row.getString("juli"));

							Message msg = new Message();
							msg.arg1 = 1;
							msg.arg2 = gen;
							msg.obj = map;
							myHandler.sendMessage(msg);
							
							//商户信息保存
							Util.syncSaveShopData(db, row.getString("sid"),
									row.getString("time"), row);
							
						} catch (JSONException ex) {
							Log.e(Util.tag, ex.getMessage());
						} catch (NumberFormatException ex) {
							Log.e(Util.tag, ex.getMessage());
						}
					}
					db.close();
					// json.length() counts skipped rows too, so a page of 10 with one bad row is
					// not taken as the last.
					if (json.length() < pagesize)
					{
						Message msg = new Message();
						msg.arg1 = 2;
						msg.arg2 = gen;
						myHandler.sendMessage(msg);
					}
				} catch (JSONException ex) {
					// When the whole response fails to parse, no rows or end message are sent;
					// isloading is still cleared below, so the next idle scroll at the footer asks
					// for the next page.
					Log.e(Util.tag, ex.getMessage());
				}
				if (gen == generation) isloading = false;
			}
		}).start();
	}
}
