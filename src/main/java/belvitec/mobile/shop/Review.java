/*
 * Shows the reviews of one shop, given by the intent's sid and name extras, fetched from
 * Util.shopReview on a background thread. Each review becomes a string map holding an avatar path,
 * five star drawable ids, scores and text, and is posted to myHandler with arg1 2; handleMessage
 * adds it to the ReviewAdapter on the UI thread, and arg1 3 shows a no-more message. Only page 1
 * is ever requested, because nothing changes page.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import belvitec.mobile.AddReview;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ReviewAdapter;
import belvitec.mobile.member.Login;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class Review extends Activity implements View.OnClickListener, Handler.Callback {
	
	private Handler myHandler = new Handler(this);
	private ReviewAdapter adp;
	private int sid = 0;
	private String name = "";
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.null_listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// sid is read as an int extra and name as a string; both are passed on to AddReview.
		sid = getIntent().getExtras().getInt("sid");
		name = getIntent().getExtras().getString("name");
		
		TextView tv = (TextView)findViewById(R.id.shop_name);
		tv.setText(name);
		
		tv = (TextView)findViewById(R.id.menu_title);
		tv.setText("商户所有点评");
		
		tv = (TextView)findViewById(R.id.menu_share);
		tv.setBackgroundResource(R.drawable.menu_add_review);
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		tv.setOnClickListener(this);
		
		adp = new ReviewAdapter(this);
		ListView lv = (ListView)findViewById(R.id.shop_review);
		lv.setDivider(null);
		lv.setAdapter(adp);
		
		getShopReview(sid);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
			case R.id.menu_share:
				// Uid 0 opens login and a positive Uid opens AddReview with this shop's sid and
				// name; a negative Uid opens neither.
				if (Util.Uid == 0)
					startActivity(new Intent(this,Login.class));
				if (Util.Uid > 0)
				{
					Intent intent = new Intent(this,AddReview.class);
					Bundle b = new Bundle();
					b.putInt("sid", sid);
					b.putString("name", name);
					intent.putExtras(b);
					
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// These codes differ from the shop list: here 2 carries a review row and 3 means nothing
		// more to show.
		switch (msg.arg1)
		{
			case 2:
				adp.addObject((Map<String, String>)msg.obj);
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
	
	private void getShopReview(final int sid)
	{
		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> params = Util.getMobile();
				params.put("sid", sid);
				params.put("page", page);
				
				String html = new HttpClient().getHtml(Util.shopReview, "utf-8", params);
				// A null or empty response shows the no-more message and posts no rows.
				if (html == null || html.equals("")) {
					Message msg = new Message();
					msg.arg1 = 3;
					myHandler.sendMessage(msg);
					return;
				}
				try {
					JSONArray json = new JSONArray(html);
					for (int i = 0; i < json.length(); i++) {
						// Each review has its own try, so one with a missing key or non-numeric
						// stars is logged and skipped.
						try {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject review = json.getJSONObject(i);
							
							String face = review.getString("face");
							float sort = Float.parseFloat(review.getString("stars"));
							
							map.put("file", String.format(Locale.CHINA, "%s/%s", Util.getAppPath(), face));
							File file = new File(map.get("file"));
							// A missing local avatar falls back to uploads/noimg.gif under the app
							// path; unlike the shop list, no url key is added here.
							if (!file.exists())
							{
								map.put("face",String.format("%s/uploads/noimg.gif", Util.getAppPath()));
							}	
							else
							{
								map.put("face", map.get("file"));
							}
							map.put("username", review.getString("username"));
							// Same star rule as the shop list: stars 2.5 gives start_02, start_02,
							// start_01, start_00, start_00.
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
							map.put("price", review.getString("price"));
							map.put("sort1", review.getString("sort1"));
							map.put("sort2", review.getString("sort2"));
							map.put("sort3", review.getString("sort3"));
							map.put("info", review.getString("content"));
							map.put("time", review.getString("posttime"));

							Message msg = new Message();
							msg.arg1 = 2;
							msg.obj = map;
							myHandler.sendMessage(msg);
						} catch (JSONException ex) {
							Log.e(Util.tag, ex.getMessage());
						} catch (NumberFormatException ex) {
							Log.e(Util.tag, ex.getMessage());
						}
					}
				} catch (JSONException ex) {
					// If the response is not a JSON array, nothing is posted and the list stays
					// empty without any message.
					Log.e(Util.tag, ex.getMessage());
				}
			}
		}).start();
	}

}
