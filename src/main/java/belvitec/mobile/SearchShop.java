/*
 * Search screen with four ways to find shops: a typed keyword, a tapped history entry, a spoken
 * phrase, or shaking the phone. The first three end in pushActivity, which opens Search with the
 * key. A shake posts message 1 to myHandler, which switches the layout, clears the adapter and
 * starts the nearby-shop fetch in yaoYiYao. That fetch thread posts each parsed shop back as
 * message 2 and saves it through syncSaveData; errors come back as message 3. Voice results arrive
 * in onActivityResult and reach the handler as message 8, which shows a choice dialog.
 */
package belvitec.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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

import belvitec.mobile.adapter.ShopAdapter;
import belvitec.mobile.shop.Search;

import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class SearchShop extends Activity implements SensorEventListener, View.OnClickListener, Handler.Callback {
	
	/**
	 * Links the startActivityForResult call in onClick to the check in onActivityResult; both must
	 * use this value.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there. The
	 * worker thread in yaoYiYao only touches the UI through this handler.
	 */
	Handler myHandler = new Handler(this);
    private SensorManager sensorManager;
    private Vibrator vibrator;
	private ShopAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
		// custom title is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_search);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int[] btns = { R.id.menu_back, R.id.menu_submit, R.id.menu_top_txt_r };
		for(int i : btns) findViewById(i).setOnClickListener(this);
		
		// Each history row is a map read under "key". With no rows, search_bar gets no click
		// listener, so the history panel cannot be toggled, and its arrow is hidden.
		List<Map<String, String>> lists = Util.getSearchHistory(1);
		TextView tv = (TextView) findViewById(R.id.search_title_text);
		if(lists.size() >= 1) {
			findViewById(R.id.search_bar).setOnClickListener(this);	//绑定点击事件
			
			SimpleAdapter adp = new SimpleAdapter(this, lists, R.layout.search_history_item, 
					new String[]{ "key" }, new int[]{ R.id.search_history_item_n });
			ListView lv = (ListView) findViewById(R.id.search_history);
			lv.setDivider(null);
			lv.setAdapter(adp);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// SimpleAdapter hands back the same map it was given from lists, so the cast
					// holds.
					Map<String, String> map = (Map<String, String>)parent.getItemAtPosition(position);
					String key = map.get("key");
					pushActivity(key);
				}
			});
		}else {
			findViewById(R.id.search_title_bt).setVisibility(View.GONE);
			tv.setText("没有搜索记录");
		}
		
		// Filled one shop at a time by message 2 and cleared by message 1 before each fetch.
		adapter = new ShopAdapter(this);
		listView = (ListView)findViewById(R.id.home_listview);
		listView.setAdapter(adapter);
		
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Registered here and removed in onStop, so shakes are picked up from resume until the
        // screen is no longer visible.
        if(sensorManager != null){
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        StatService.onResume(this);
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        if(sensorManager != null) sensorManager.unregisterListener(this);
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatch is on arg1, not msg.what. The values must match the senders in onSensorChanged,
		// yaoYiYao and onActivityResult.
		switch(msg.arg1) {
		// Hides the search panel, shows the shake results panel and empties the list before the
		// new fetch, so results from an earlier shake don't pile up.
		case 1:
			findViewById(R.id.lay_s).setVisibility(View.GONE);
			findViewById(R.id.lay_y).setVisibility(View.VISIBLE);
			adapter.clear();
			yaoYiYao();
			break;
		case 2:
			// msg.obj is the row map built in yaoYiYao, keyed to what ShopAdapter reads.
			adapter.addObject((Map<String, String>)msg.obj);
			break;
		case 3:
			// msg.obj is the error text set by the sender.
			nortetia.android.ui.Dialog.messageBox(this, msg.obj.toString());
			break;
		case 8:
			// Kept final so the item callback can turn the tapped index back into the phrase it
			// searches for.
			final ArrayList<String> list = (ArrayList<String>) msg.obj;
			String[] strings = new String[list.size()];
			list.toArray(strings);
			
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("选择语音搜索结果").setItems( strings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pushActivity(list.get(which));
				}
			});
			b.setNegativeButton("取消", null);
			b.show();
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, and for a plain
		// Handler that does nothing.
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values; // 获取三个方向值
        float x = values[0];
        float y = values[1];
        float z = values[2];

      	// The limit is in m/s² and is checked on each axis on its own. Gravity alone is about 9.8,
      	// so a phone at rest stays under it, while a reading such as x = 16 triggers. Each reading
      	// over the limit sends its own message 1.
      	int shakeThreshold = 15;
        if (Math.abs(x) > shakeThreshold || Math.abs(y) > shakeThreshold || Math.abs(z) > shakeThreshold) {
            vibrator.vibrate(200);
            Message msg = new Message();
            msg.arg1 = 1;
            myHandler.sendMessage(msg);
        }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.search_bar:
			View listv = findViewById(R.id.search_history);
			// Toggles the history list and swaps the arrow between down and up to match.
			if(listv.getVisibility()==View.VISIBLE) {
				listv.setVisibility(View.GONE);
				ImageView iv = (ImageView)findViewById(R.id.search_title_bt);
				iv.setImageResource(R.drawable.search_down);
			}else {
				listv.setVisibility(View.VISIBLE);
				ImageView iv = (ImageView)findViewById(R.id.search_title_bt);
				iv.setImageResource(R.drawable.search_up);
			}
			break;
		case R.id.menu_top_txt_r:
			// The recognizer needs a network, so the check comes before the intent is built.
			if(!Common.readNetWorkState(this)) {
				nortetia.android.ui.Dialog.messageBox(this, "语音识别需要联网，请先打开您的手机网络");
			}else try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请使用普通话说出您要查询的关键字");
				startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}catch (Exception e) {
				nortetia.android.ui.Dialog.downVoiceSearch(this, "http://app.jd.com/download/android/voice.apk");
			}
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_submit:
			EditText edit = (EditText)findViewById(R.id.menu_top_txt);
			String key = edit.getText().toString().trim();
			// Rejects an empty box and also text that equals the hint, so a hint shown as text is
			// not searched.
			if(key.equals("") || key.equals(edit.getHint())) {
				nortetia.android.ui.Dialog.messageBox(this, "请输入商户名");
			}else pushActivity(key);
			break;
		}
	}

    /**
     * Handle the results from the recognition activity.
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
        	// Let the user pick one of the phrases the recognizer thought it could have heard
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer can return no phrases even with RESULT_OK.
            if(matches==null || matches.size()<1) {
            	nortetia.android.ui.Dialog.messageBox(this, "语音识别失败");
            }else {
				// The phrases go through the handler as message 8, so the choice dialog is built
				// in handleMessage.
				Message msg = new Message();
				msg.arg1 = 8;
				msg.obj = matches;
				myHandler.sendMessage(msg);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Checks the network, then fetches the 3 shops nearest the phone on a new thread. Each shop is posted
	 * as one message 2 and stored in the local database.
	 */
	private void yaoYiYao() {
		if(!Common.readNetWorkState(this)) {
			nortetia.android.ui.Dialog.messageBox(this, "当前网络不可用，请先打开您的手机网络");
		}else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The phone's position goes with the request, so the server can pick the shops near it.
					double[] local = Location.getBaiDuLocation(SearchShop.this);
					// Request parameters: the device fields from Util.getMobile, plus city, page
					// size 3, and lat/lng taken from local[0] and local[1].
					Map<String, Object> params = Util.getMobile();
					params.put("city_id", Util.city);
					params.put("pagesize", 3);
					params.put("lat", local[0]);
					params.put("lng", local[1]);
					String html = new HttpClient().getHtml(Util.searchByYY, "utf-8", params);
					Message msg = new Message();
					// A null or empty reply is shown as a fetch failure and nothing is parsed.
					if(html==null || html.equals("")) {
						msg.obj = "获取数据失败";
						msg.arg1 = 3;
						myHandler.sendMessage(msg);
					}else {
						try {
							JSONArray json = new JSONArray(html);
							// One database handle serves every row of this reply and is closed
							// after the loop.
							Sqlite3 db = new Sqlite3(Util.dbfile);
							for(int i=0; i<json.length(); i++) {
								JSONObject item = json.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								
								// The rating is halved before stars are picked. For example,
								// avgsort "7" becomes 3.5.
								float sort = Float.parseFloat(item.getString("avgsort"));
								sort = sort/2;
								String thumb = item.getString("thumb");
								String name = item.getString("name");
								String subname = item.getString("subname");
								
								// The thumbnail is looked for under the app path. If it is
								// missing, the row gets a download url and a placeholder logo;
								// otherwise the local file is the logo.
								map.put("file", String.format("%s/%s", Util.getAppPath(), thumb));
								if(!new File(map.get("file")).exists()) {
									map.put("url", String.format("http://www.food-portal.example/%s", thumb));
									map.put("logo", String.format("%s/uploads/noimg.gif", Util.getAppPath()));
								}else {
									map.put("logo", map.get("file"));
								}
								map.put("sid", item.getString("sid"));
								// A non-empty subname is added in brackets, as in "name(subname)".
								if(!subname.equals("")) {
									name = String.format("%s(%s)", name, subname);
								}
								map.put("name", name);
								// Each star is full (start_02), half (start_01) or empty
								// (start_00), stored as a drawable id string. With sort 3.5, stars
								// 1 to 3 are full, star 4 is half because 3.5 > 3, and star 5 is
								// empty.
								map.put("start1", String.format("%d", sort>=1 ? R.drawable.start_02 : sort>0 ? R.drawable.start_01 : R.drawable.start_00 ));
								map.put("start2", String.format("%d", sort>=2 ? R.drawable.start_02 : sort>1 ? R.drawable.start_01 : R.drawable.start_00 ));
								map.put("start3", String.format("%d", sort>=3 ? R.drawable.start_02 : sort>2 ? R.drawable.start_01 : R.drawable.start_00 ));
								map.put("start4", String.format("%d", sort>=4 ? R.drawable.start_02 : sort>3 ? R.drawable.start_01 : R.drawable.start_00 ));
								map.put("start5", String.format("%d", sort>=5 ? R.drawable.start_02 : sort>4 ? R.drawable.start_01 : R.drawable.start_00 ));
								map.put("price", item.getString("avgprice"));
								map.put("lat", item.getString("map_lat"));
								map.put("lng", item.getString("map_lng"));
								map.put("tel", item.getString("tel"));
								
								// Arguments go in as shop lng, shop lat, then phone lng (local[1])
								// and phone lat (local[0]), so they must keep this order.
								map.put("juli", Util.getJuLi(Double.parseDouble(item.getString("map_lng")), Double.parseDouble(item.getString("map_lat")), local[1], local[0]));
								
								// A new Message is made per row because a Message already sent to
								// a handler cannot be sent again.
								msg = new Message();
								msg.arg1 = 2;
								msg.obj = map;
								myHandler.sendMessage(msg);
								
								// The row is saved after it is posted, so the list does not wait
								// on the database.
								syncSaveData(db, item.getString("sid"), item.getString("time"), item);
							}
							db.close();
						} catch (JSONException e) {
							// Rows posted before the bad item stay in the list. msg may be the last
							// row's message, already queued, so the error gets a message of its own.
							msg = new Message();
							msg.obj = "服务器返回的数据有误";
							msg.arg1 = 3;
							myHandler.sendMessage(msg);
						} catch (NumberFormatException e) {
							// An empty or non-numeric rating or coordinate ends the fetch as a bad
							// reply does.
							msg = new Message();
							msg.obj = "服务器返回的数据有误";
							msg.arg1 = 3;
							myHandler.sendMessage(msg);
						}
					}
				}
			}).start();
		}
	}
	
	// Escapes single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// Doubles each quote, so it's becomes it''s, which SQL reads back as one quote.
		return value.replace("'", "''");
	}
	
	/**
	 * Looks up posttime by sid. With no row it inserts one. When posttime is missing or differs
	 * from time it rewrites every column. When posttime matches it writes nothing. A JSONException
	 * is logged and swallowed, so the caller's loop goes on to the next shop.
	 */
	private void syncSaveData(Sqlite3 db, String sid, String time, JSONObject item) {
		try {
			Map<String, String> row = db.getRow(String.format("select posttime from sc_shops where sid='%s'", sqlEscape(sid)));
			if(row!=null) {
				if(!row.containsKey("posttime") || !row.get("posttime").equals(time)) {
					// Locale.CHINA fixes how the %d numbers are formatted, whatever the device
					// locale.
					String sql = String.format(Locale.CHINA, "update sc_shops set sids=%d,aid=%d,catid=%d,name='%s',c_dianhua='%s',thumb='%s',map_lng='%s',map_lat='%s',avgsort='%s',avgprice='%s',posttime='%s',reviews='%s' where sid='%s'", 
							item.getInt("sids"),
							item.getInt("aid"),
							item.getInt("catid"),
							sqlEscape(item.getString("name")),
							sqlEscape(item.getString("tel")),
							sqlEscape(item.getString("thumb")),
							sqlEscape(item.getString("map_lng")),
							sqlEscape(item.getString("map_lat")),
							sqlEscape(item.getString("avgsort")),
							sqlEscape(item.getString("avgprice")),
							sqlEscape(item.getString("time")),
							sqlEscape(item.getString("reviews")),
							sqlEscape(sid));
					db.exec(sql);
				}
			}else {
				String sql = String.format(Locale.CHINA, "insert into sc_shops (sid,sids,aid,catid,name,c_dianhua,thumb,map_lng,map_lat,avgsort,avgprice,posttime,reviews) values ('%s',%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s','%s','%s')", 
						sqlEscape(sid),
						item.getInt("sids"),
						item.getInt("aid"),
						item.getInt("catid"),
						sqlEscape(item.getString("name")),
						sqlEscape(item.getString("tel")),
						sqlEscape(item.getString("thumb")),
						sqlEscape(item.getString("map_lng")),
						sqlEscape(item.getString("map_lat")),
						sqlEscape(item.getString("avgsort")),
						sqlEscape(item.getString("avgprice")),
						sqlEscape(item.getString("time")),
						sqlEscape(item.getString("reviews")));
				db.exec(sql);
			}
		} catch (JSONException e) {
			Log.e(Util.tag, e.getMessage());
		}
	}
	
	private void pushActivity(String key) {
		// Catches an empty voice or history key; the typed path already checks for this in
		// onClick.
		if(key.equals("")) {
			nortetia.android.ui.Dialog.messageBox(this, "请输入您要查询的关键字");
		}else {
			Intent intent = new Intent(this, Search.class);
			Bundle extras = new Bundle();
			extras.putString("key", key);
			// lat and lng are passed as 0 in every case from this screen.
			extras.putDouble("lat", 0);
			extras.putDouble("lng", 0);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}

}
