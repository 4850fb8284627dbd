/*
 * Shows a paged list of the user's messages under two tabs, sent to the server as type "tixing" or
 * "sixin". getDataList starts a worker that requests one page and turns each JSON row into a
 * string map. It posts each map to the main-thread handler, which appends it to the adapter. A
 * short or empty page posts arg1 2, which removes the loading footer. An idle scroll that reaches
 * the footer bumps page and fetches again, while a tab click resets the list and fetches page 1.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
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
import belvitec.mobile.adapter.UserMessage;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.java.net.HttpClient;

public class Message extends Activity implements OnClickListener,OnScrollListener,Callback,OnItemClickListener {
	private ListView listview;
	private LinearLayout footv;
	
	/**
	 * Built during field init on the main thread, so handleMessage, and every adapter change it
	 * makes, runs there even though the rows come from worker threads.
	 */
	private Handler myHandler = new Handler(this);
	SimpleAdapter adapter;
	/**
	 * Set before each worker starts and cleared by that worker, so an idle scroll cannot start a
	 * second fetch of the same tab while one is running.
	 */
	private boolean isloading = false;
	/**
	 * The worker reads page and idtype when it builds its parameters, not when it is started.
	 * pagesize is also the end test: a page with fewer rows than this is the last one.
	 */
	private int page = 1,pagesize = 10;
	/**
	 * The current tab, sent as "type". Switching tabs resets page to 1, clears the adapter and puts the
	 * footer back.
	 */
	private String idtype = "tixing";
	/**
	 * Counts tab switches. A worker posts its rows with the count it was started under, and the
	 * handler drops those of an earlier tab.
	 */
	private volatile int gen = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_msg);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Inflated once and kept, so a tab switch can add the same view back after the end of a
        // list has removed it.
        footv = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
        listview = (ListView)this.findViewById(R.id.home_listview);
        listview.setOnScrollListener(this);
        listview.setOnItemClickListener(this);
        // The footer sits at position adapter.getCount(), one past the last row. The scroll check
        // depends on that position.
        listview.addFooterView(footv,null,true);
		adapter = new UserMessage(this);
        listview.setAdapter(adapter);
        ((TextView)findViewById(R.id.menu_title)).setText("我收到的消息");
        findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_mail);
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.shop).setOnClickListener(this);
        findViewById(R.id.meishi).setOnClickListener(this);
        this.getDataList();
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Map<String,String> map = (Map<String, String>) parent.getItemAtPosition(position);
		// The footer was added with null data, so a tap on it gives a null item and does nothing.
		if (map == null) return;
		int pmid = Integer.parseInt(map.get("pmid"));
		if(idtype == "sixin"){
			// uid and username are only put into rows whose JSON had a "face" field.
			int uid = Integer.parseInt(map.get("uid"));
			String username = map.get("username");
			Intent it = new Intent(this,SiXin.class);
			it.putExtra("pmid", pmid);
			it.putExtra("uid", uid);
			it.putExtra("username", username);
			this.startActivity(it);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meishi:
			// Clicking the tab already shown does nothing, so the list is not cleared and fetched
			// again.
			if(!idtype.equals("sixin")){
				((TextView)findViewById(R.id.shop)).setTextColor(this.getResources().getColor(R.color.blank));
				((TextView)findViewById(R.id.meishi)).setTextColor(this.getResources().getColor(R.color.user_review_focus));
				idtype = "sixin";
				page = 1;
				adapter.clear();
				// Bumped before getDataList, so the new worker captures the new count and rows
				// still arriving from the old tab's worker fail the handler's check.
				gen++;
				// The previous tab may have reached its end and removed the footer. Without it,
				// the scroll trigger position could never be reached on the new tab.
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				this.getDataList();
			}
			break;
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		case R.id.menu_share:			
			this.startActivity(new Intent(this,Write.class));
			break;
		case R.id.shop:
			if(!idtype.equals("tixing")){
				((TextView)findViewById(R.id.shop)).setTextColor(this.getResources().getColor(R.color.user_review_focus));
				((TextView)findViewById(R.id.meishi)).setTextColor(this.getResources().getColor(R.color.blank));
				idtype = "tixing";
				page = 1;
				adapter.clear();
				gen++;
				if (listview.getFooterViewsCount() == 0) listview.addFooterView(footv, null, true);
				this.getDataList();
			}
			break;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean handleMessage(android.os.Message msg) {
		// arg1 1 carries one row map in obj. arg1 2 means no more pages, so the footer is removed
		// and later scrolls cannot reach the trigger position. arg2 is the tab count the worker was
		// started under.
		if (msg.arg2 != gen) return false;
		switch(msg.arg1){
		case 1:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 2:
			listview.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		}
		return false;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 10 rows at positions 0 to 9, the footer is at 10. When the last visible
		// position becomes 10, page goes from 1 to 2. Once the footer is removed, the last
		// position is at most 9, so no further fetch starts.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isloading && view.getLastVisiblePosition() == adapter.getCount()){
			page++;
			getDataList();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) { }
	
	protected void onResume() {
		super.onResume();
		StatService.onResume(this); //统计时长
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this); //统计时长
	}

	private void getDataList(){
		isloading = true;
		// The tab count at start, stamped on every message this worker posts and compared again
		// before it clears isloading.
		final int g = gen;
		new Thread(new Runnable(){

			@SuppressWarnings("resource")
			public void run() {
				Map<String,Object> param = Util.getMobile();
        		param.put("uid", Util.Uid);
				param.put("type", idtype);
				param.put("page", page);
				param.put("pagesize", pagesize);
				// A null or empty reply is treated the same as a short page: the end message is
				// posted.
				String str = new HttpClient().getHtml(Util.user_msg, "utf-8", param);
				if(str != null && !str.equals("")){
					try {
						JSONArray json = new JSONArray(str);
						for(int i =0;i < json.length();i++){
							try {
								Map<String,String> map = new HashMap<String, String>();
								JSONObject js = json.getJSONObject(i);
								// For rows with a face, the image is looked for under the app
								// path. If the file is missing, the remote url is kept for
								// download and a placeholder image is shown meanwhile.
								if(js.has("face")){
									String file = js.getString("face");
									map.put("file", String.format("%s/%s", Util.getAppPath(),file));
									if(!(new File(map.get("file"))).exists()){
										map.put("url", String.format("http://www.belvitec.net/%s", file));
										map.put("face", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
									}else
										map.put("face", map.get("file"));
									map.put("uid", js.getString("uid"));
									map.put("username", js.getString("username"));
								}
								map.put("pmid", js.getString("pmid"));
								map.put("new", js.getString("new"));
								map.put("info", js.getString("content"));
								map.put("title", js.getString("subject"));
								map.put("time", js.getString("time"));
								android.os.Message msg = new android.os.Message();
								msg.arg1 = 1;
								msg.arg2 = g;
								msg.obj = map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						// Example: 7 rows with pagesize 10 means no later page, so the footer is
						// removed after the 7 row messages, which were queued first.
						if(json.length() < pagesize){
							android.os.Message msg = new android.os.Message();
							msg.arg1 = 2;
							msg.arg2 = g;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.e(Util.tag, e.getMessage());
					}
				}else{
					android.os.Message msg = new android.os.Message();
					msg.arg1 = 2;
					msg.arg2 = g;
					myHandler.sendMessage(msg);
				}
				// Cleared only after every row message has been queued, and only if no tab switch
				// started a newer fetch.
				if (g == gen) isloading = false;
			}
		}).start();
	}
}
