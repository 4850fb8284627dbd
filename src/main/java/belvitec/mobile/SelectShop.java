/*
 * Lets the user pick a shop by searching shop names, then returns the chosen shop's name and
 * numeric sid to the calling activity as its result. A keyword can come from the typed title
 * field, a tapped search-history entry or the first speech-recognition result. Each of these
 * clears the list, sets page to 1 and calls searchShopByKey. Scrolling to the footer loads the
 * next page with the same keyword. searchShopByKey posts the keyword, city, page and page size,
 * and showData turns the JSON array it gets back into list rows, mirrors each shop into the local
 * sc_shops table and records the keyword in sc_search_history.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 选择商户
 *
 */
public class SelectShop extends Activity implements OnClickListener,OnScrollListener,OnItemClickListener {
	private ListView listView;
	/**
	 * Holds the result rows; showData appends to it and each new search clears it first.
	 */
	private belvitec.mobile.adapter.SelectShop adapter;
	/**
	 * True while searchShopByKey runs; onScrollStateChanged checks it so a scroll does not start a
	 * second page load.
	 */
	private boolean isloading=false;
	/**
	 * page is 1-based and reset to 1 for each new keyword; pagesize is sent as the number of shops
	 * to return per request.
	 */
	private int page=1,pagesize=10;
	/**
	 * Last search keyword; later pages reuse it, and showData writes it to search history unless
	 * it is empty.
	 */
	private String key="";
	/**
	 * Loading footer placed after the last row; its list position equals the adapter's count,
	 * which is how onScrollStateChanged detects the end of the list.
	 */
	private LinearLayout footv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The custom-title feature has to be requested before setContentView, and setFeatureInt
	    // can only apply the title layout after it.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.select_shop);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_search);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	    

	    findViewById(R.id.menu_back).setOnClickListener(this);
	    findViewById(R.id.menu_submit).setOnClickListener(this);
	    findViewById(R.id.menu_top_txt_r).setOnClickListener(this);
	    footv=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading,null);
	    ((TextView)footv.findViewById(R.id.load_text)).setText("正在努力查询中，请稍后...");

	    adapter=new belvitec.mobile.adapter.SelectShop(this);
	    listView=(ListView)findViewById(R.id.home_listview);
	    listView.setOnScrollListener(this);
	    // The footer is added before setAdapter, the order older ListView versions require, then
	    // hidden so it only appears while a page loads.
	    listView.addFooterView(footv,null,true);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(this);
	    footv.setVisibility(View.GONE);
	    
	    // History entries of type 1, the same key_type that showData writes; the "key" value of
	    // each map is shown in the dropdown and reused as the keyword.
	    List<Map<String,String>> lists=Util.getSearchHistory(1);
	    TextView tv=(TextView)findViewById(R.id.search_title_text);
	    // With no history the arrow is hidden and serch_layout gets no click listener, so the
	    // dropdown can never be opened.
	    if(lists.size()>=1){
		    findViewById(R.id.serch_layout).setOnClickListener(this);
		    
		    SimpleAdapter adp=new SimpleAdapter(SelectShop.this,lists,R.layout.search_history_item,
		    		new String[]{"key"},new int[]{R.id.search_history_item_n});
		    ListView lv=(ListView)findViewById(R.id.search_history);
		    lv.setDivider(null);
		    lv.setAdapter(adp);
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					@SuppressWarnings("unchecked")
					Map<String,String> map=(Map<String,String>)parent.getItemAtPosition(position);
					// Picking a history entry collapses the dropdown and starts a fresh search
					// from page 1 with that keyword.
					key=map.get("key");
					((ImageView)findViewById(R.id.search_title_bt)).setImageResource(R.drawable.search_down);
					findViewById(R.id.search_history).setVisibility(View.GONE);
					adapter.clear();
					page=1;
					searchShopByKey();
				}
			});
	    }else{
	    	findViewById(R.id.search_title_bt).setVisibility(View.GONE);
	    	tv.setText("没有搜索记录");
	    }
	}

	public void onClick(View v){
		switch(v.getId()){
			case R.id.menu_top_txt_r:
				// Speech input is offered only when the network check passes.
				if(Common.readNetWorkState(SelectShop.this)==false){
					Dialog.messageBox(this,"语音识别需要联网，请先打开您的手机网络");
				}else{
					try{
						Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"请使用普通话说出您要查询的关键字");
						// Request code 1231 is matched in onActivityResult; if no activity can
						// handle the recognizer intent, the exception becomes a message instead of
						// a crash.
						startActivityForResult(intent,1231);
					}catch(Exception e){
						Dialog.messageBox(this,"您的手机不支持语音识别，请使用输入法输入");
					}
				}
				break;
			case R.id.menu_back:
				// Leaves without calling setResult, so the caller receives the default cancelled
				// result.
				super.onBackPressed();
				finish();
				break;
			case R.id.menu_submit:
				EditText edit=(EditText)findViewById(R.id.menu_top_txt);
				key=edit.getText().toString().trim();
				// An empty field, or one whose text equals its hint, counts as no input.
				if(key.equals("")||key.equals(edit.getHint())){
					Dialog.messageBox(this,"请输入商户名");
				}else{
					adapter.clear();
					page=1;
					searchShopByKey();
				}
				break;
			case R.id.serch_layout:
				View listv=findViewById(R.id.search_history);
				// Toggles the history dropdown and swaps the arrow icon to match its new state.
				if(listv.getVisibility()==View.VISIBLE){
					listv.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.search_title_bt)).setImageResource(R.drawable.search_down);
				}else{
					listv.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.search_title_bt)).setImageResource(R.drawable.search_up);
				}
				break;
			default:
				break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1231 && resultCode == RESULT_OK) {
			ArrayList<String> results=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognition candidate is used as the keyword.
			key=results.get(0);
			adapter.clear();
			page=1;
			searchShopByKey();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page once scrolling stops with the footer as the last visible row; e.g.
		// 10 rows sit at positions 0 to 9, which puts the footer at 10, equal to
		// adapter.getCount().
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE && !isloading && view.getLastVisiblePosition()==adapter.getCount()){
			page+=1;
			searchShopByKey();
		}
	}
	
	/**
	 * 搜索结果列表点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String,String> map=(Map<String,String>)parent.getItemAtPosition(position);
		Intent it=new Intent();
		it.putExtra("name", map.get("name"));
		// sid is kept as a string in the row map and parsed back to an int for the caller; a
		// non-numeric sid throws here.
		it.putExtra("sid", Integer.parseInt(map.get("sid")));
		setResult(RESULT_OK,it);
		this.finish();
	}
	
	  @Override
	    protected void onResume() {
	        super.onResume();
	        // Each resume report here is paired with the pause report in onPause below.
	        StatService.onResume(this);
	    }
	  @Override
	    protected void onPause() {
	        super.onPause();
	        StatService.onPause(this);
	    }
	
	/**
	 * 根据关键字查询商户
	 */
	private void searchShopByKey(){
		// The footer and isloading bracket the whole request; the HTTP call returns the body
		// directly, so both are reset as soon as showData finishes.
		footv.setVisibility(View.VISIBLE);
		isloading=true;
		// Util.getMobile supplies the base parameters, and the search adds the keyword, city id,
		// 1-based page and page size.
		Map<String,Object> params=Util.getMobile();
		params.put("key", key);
		params.put("city_id", Util.city);
		params.put("page", page);
		params.put("pagesize", pagesize);
		String html=new HttpClient().getHtml(Util.searchByKey, "utf-8", params);
		showData(html);
		footv.setVisibility(View.GONE);
		isloading=false;
	}
	
	/**
	 * 显示查询结果
	 * @param html
	 */
	private void showData(String html){
		// A null or empty response adds no rows and records no history.
		if(html==null || html.equals(""))return;
		try{
			// Current location, used below for each shop's distance; index 1 goes where longitude
			// is expected and index 0 where latitude is expected.
			double[] du=Location.getBaiDuLocation(SelectShop.this);
			JSONArray json=new JSONArray(html);
			JSONObject row;
			Sqlite3 db=new Sqlite3(Util.dbfile);
			for(int i=0;i<json.length();i++){
				// Each row is parsed on its own, so a malformed row is logged and skipped while
				// the other rows still show.
				try{
					row=json.getJSONObject(i);
					Map<String,String> map=new HashMap<String,String>();
					float avgsort=Float.parseFloat(row.getString("avgsort"));
					String thumb=row.getString("thumb");
					String name=row.getString("name");
					String subname=row.getString("subname");
					// Thumbnails are looked for under the app path; when the file is absent, the
					// row carries a "url" to fetch it from and uses the noimg.gif placeholder that
					// Splash copies out on first launch.
					map.put("file", String.format("%s/%s",Util.getAppPath(),thumb));
					if(!(new File(map.get("file")).exists())){
						map.put("url", String.format("http://www.food-portal.example/%s",thumb));
						map.put("logo", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
					}else{
						map.put("logo", map.get("file"));
					}
					map.put("sid", row.getString("sid"));
					// A non-empty subname is appended in brackets; e.g. name "A" with subname "B"
					// is shown as "A(B)".
					if(!subname.equals("")){
						name=String.format("%s(%s)",name,subname);
					}
					map.put("name", name);
					// Each of the five star slots covers two rating points: slot n gets start_02
					// when avgsort >= 2n, start_01 when it is above 2(n-1), and start_00
					// otherwise. For example, 5.0 gives 02, 02, 01, 00, 00. Resource ids are
					// stored as decimal strings.
					map.put("start1", String.format("%d",(avgsort>=2 ? R.drawable.start_02 : (avgsort>0 ? R.drawable.start_01 : R.drawable.start_00))));
					map.put("start2", String.format("%d",(avgsort>=4 ? R.drawable.start_02 : (avgsort>2 ? R.drawable.start_01 : R.drawable.start_00))));
					map.put("start3", String.format("%d",(avgsort>=6 ? R.drawable.start_02 : (avgsort>4 ? R.drawable.start_01 : R.drawable.start_00))));
					map.put("start4", String.format("%d",(avgsort>=8 ? R.drawable.start_02 : (avgsort>6 ? R.drawable.start_01 : R.drawable.start_00))));
					map.put("start5", String.format("%d",(avgsort>=10 ? R.drawable.start_02 : (avgsort>8 ? R.drawable.start_01 : R.drawable.start_00))));
					map.put("price", row.getString("avgprice"));
					map.put("lat", row.getString("map_lat"));
					map.put("lng", row.getString("map_lng"));
					map.put("tel", row.getString("tel"));
					// Distance from the current location to the shop, with the shop's longitude
					// and latitude passed first.
					map.put("juli", Util.getJuLi(Double.parseDouble(row.getString("map_lng")),Double.parseDouble(row.getString("map_lat")),du[1],du[0]));
					// Mirrors the shop into sc_shops before the row is shown; a failure inside the
					// sync is logged there and does not drop the row.
					syncSaveData(db,row.getString("sid"),row.getString("time"),row);
					adapter.addObject(map);
				}catch(JSONException e){
					Log.e(Util.tag, e.getMessage());
				}catch(NumberFormatException e){
					// An empty or non-numeric rating or coordinate skips that row too.
					Log.e(Util.tag, e.getMessage());
				}
			}
			// Records the keyword. An existing type-1 entry only has its posttime refreshed;
			// otherwise a new entry is inserted, so repeating a search adds no duplicate.
			if(!key.equals("")){
				// escape single quotes so the keyword stays inside the SQL string literal
				String safeKey=key.replace("'","''");
				Map<String,String> history=db.getRow(String.format(Locale.CHINA,"select id,keyword from sc_search_history where keyword='%s' and key_type=1",safeKey));
				if(history!=null && history.size()>0){
					db.exec(String.format("update sc_search_history set posttime='%s' where id='%s'",nortetia.java.util.Util.getNow(),history.get("id")));
				}else{
					db.exec(String.format("insert into sc_search_history (keyword,key_type,posttime) values ('%s',1,'%s')",safeKey,nortetia.java.util.Util.getNow()));
				}
			}
			// One connection serves every row's sync and the history write for this page.
			db.close();
		}catch(JSONException e){
			Log.e(Util.tag, e.getMessage());
		}
	}
	
	/**
	 * 同步商户数据到本地sqlite数据库中
	 * @param db
	 * @param sid
	 * @param posttime
	 * @param row
	 */
	private void syncSaveData(Sqlite3 db,String sid,String posttime,JSONObject row){
		try{
			// Looks up the stored posttime for this sid; exists is null when the shop is not
			// stored yet.
			Map<String,String> exists=db.getRow(String.format("select posttime from sc_shops where sid='%s'",sqlText(sid)));
			if(exists==null){
				// New shop: inserted with every field, with sids, aid and catid as integers and
				// the other fields as quoted text.
				String sql=String.format(Locale.CHINA,"insert into sc_shops (sid,sids,aid,catid,name,c_dianhua,thumb,map_lng,map_lat,avgsort,avgprice,posttime,reviews) values ('%s',%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s','%s','%s')",sqlText(sid),row.getInt("sids"),row.getInt("aid"),row.getInt("catid"),sqlText(row.getString("name")),sqlText(row.getString("tel")),sqlText(row.getString("thumb")),sqlText(row.getString("map_lng")),sqlText(row.getString("map_lat")),sqlText(row.getString("avgsort")),sqlText(row.getString("avgprice")),sqlText(row.getString("time")),sqlText(row.getString("reviews")));
				db.exec(sql);
			}else if(!exists.containsKey("posttime") || !exists.get("posttime").equals(posttime)){
				String sql=String.format(Locale.CHINA,"update sc_shops set sids=%d,aid=%d,catid=%d,name='%s',c_dianhua='%s',thumb='%s',map_lng='%s',map_lat='%s',avgsort='%s',avgprice='%s',posttime='%s',reviews='%s' where sid='%s'",row.getInt("sids"),row.getInt("aid"),row.getInt("catid"),sqlText(row.getString("name")),sqlText(row.getString("tel")),sqlText(row.getString("thumb")),sqlText(row.getString("map_lng")),sqlText(row.getString("map_lat")),sqlText(row.getString("avgsort")),sqlText(row.getString("avgprice")),sqlText(row.getString("time")),sqlText(row.getString("reviews")),sqlText(sid));
				db.exec(sql);
			}
		}catch(JSONException e){
			Log.e(Util.tag, e.getMessage());
		}
	}

	/**
	 * Makes a value fit inside a single-quoted SQL literal: null becomes empty text and each ' is
	 * doubled, e.g. it's becomes it''s.
	 */
	private static String sqlText(String value){
		return value==null ? "" : value.replace("'","''");
	}
}
