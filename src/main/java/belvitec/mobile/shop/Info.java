/*
 * Shows the detail screen for one shop. onCreate reads the shop id and extras, and builds the
 * shopData map from the server through getShopData or from the local cache. It then lays the
 * caller's values over that map and fills the views. Half a second later a timer message makes
 * handleMessage pop up a bottom menu. onClick routes taps by view id, and the actions that need a
 * login open the login screen first. The two photo requests return through onActivityResult, which
 * hands a file path to the upload screen.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddPicture;
import belvitec.mobile.AddReview;
import belvitec.mobile.Album;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ReviewAdapter;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.BaiDuMap;
import belvitec.mobile.ui.Share;

import nortetia.android.ui.PhotoVideo;
import nortetia.android.ui.SyncDownPicture;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 商户详情
 */
public class Info extends Activity implements View.OnClickListener,Handler.Callback{

	/**
	 * Filled once in onCreate and then read by onClick and onActivityResult. The star entries hold
	 * drawable resource ids written as decimal strings, which onCreate turns back into ids with
	 * Integer.parseInt.
	 */
	private Map<String,String> shopData;
	/**
	 * Created with the activity on the main thread, with this activity as its callback. Messages
	 * sent from the Timer thread are therefore handled in handleMessage on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	/**
	 * Read from the extras in onCreate and passed on to every screen this one opens. getInt gives
	 * 0 when the key is absent.
	 */
	private int sid = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView. setFeatureInt, which installs the
		// custom title layout, comes after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sp_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_shopinfo);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// The caller must supply extras carrying sid, name and logo. A missing bundle or logo
		// string throws here or at the File check below.
		Bundle bundle = getIntent().getExtras();
		sid = bundle.getInt("sid");
		//有网络时从服务器拉取商户信息，否则读取本地数据
		shopData = Common.readNetWorkState(this)?getShopData(sid):Util.getShopInfo(sid);
		// The name always comes from the caller's extras; coordinates and phone only when the caller
		// has them (not empty, nor the cache's "0" default), else the server's or the cache's stay.
		shopData.put("name", bundle.getString("name"));
		// Each pair maps a shopData key to the extra that may override it. For example, a lat
		// extra of "0" leaves map_lat as the server or cache gave it.
		String[][] extras = { { "map_lat", "lat" }, { "map_lng", "lng" }, { "c_dianhua", "tel" } };
		for (String[] e : extras) {
			String value = bundle.getString(e[1]);
			if (value != null && !value.equals("") && !value.equals("0"))
				shopData.put(e[0], value);
		}
		((TextView)findViewById(R.id.shop_name)).setText(shopData.get("name"));
		((ImageView)findViewById(R.id.shop_start1)).setImageResource(Integer.parseInt(shopData.get("start1")));
		((ImageView)findViewById(R.id.shop_start2)).setImageResource(Integer.parseInt(shopData.get("start2")));
		((ImageView)findViewById(R.id.shop_start3)).setImageResource(Integer.parseInt(shopData.get("start3")));
		((ImageView)findViewById(R.id.shop_start4)).setImageResource(Integer.parseInt(shopData.get("start4")));
		((ImageView)findViewById(R.id.shop_start5)).setImageResource(Integer.parseInt(shopData.get("start5")));
		((TextView)findViewById(R.id.shop_price)).setText(shopData.get("avgprice"));
		((TextView)findViewById(R.id.shop_kouwei)).setText(shopData.get("sort1"));
		((TextView)findViewById(R.id.shop_huanji)).setText(shopData.get("sort2"));
		((TextView)findViewById(R.id.shop_fuwu)).setText(shopData.get("sort3"));
		((TextView)findViewById(R.id.shop_address)).setText(shopData.get("c_xxdizhi"));
		((TextView)findViewById(R.id.shop_telphone)).setText(shopData.get("c_dianhua"));
		// All of these listeners go to onClick, which tells them apart by view id.
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.shop_address_bt).setOnClickListener(this);
		findViewById(R.id.shop_telphone_bt).setOnClickListener(this);
		findViewById(R.id.shop_pic).setOnClickListener(this);
		findViewById(R.id.albumpic).setOnClickListener(this);
		findViewById(R.id.shop_info).setOnClickListener(this);
		findViewById(R.id.review_more).setOnClickListener(this);
		findViewById(R.id.shop_zhoub).setOnClickListener(this);
		findViewById(R.id.shop_fend).setOnClickListener(this);
		// logo is a local path. When the file is missing, SyncDownPicture gets the image view, a
		// remote address built from the path relative to the app folder, the local path and the
		// placeholder image.
		String logo = bundle.getString("logo");
		if(!new File(logo).exists()){
			new SyncDownPicture().task((ImageView) findViewById(R.id.shop_log),  String.format("http://www.food-portal.example/%s",logo.replace(Util.getAppPath()+"/", "")), logo, String.format("%s/uploads/noimg.gif",Util.getAppPath()));
		}else{
			((ImageView)findViewById(R.id.shop_log)).setImageURI(Uri.parse(logo));
		}
		// post runs the scroll after the view has been laid out, so the page opens at its top.
		final ScrollView mScrollView =(ScrollView) findViewById(R.id.shopinfo);
		mScrollView.post(new Runnable() {
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
		// The timer fires once after 500 ms and reaches the UI thread through myHandler. A
		// PopupWindow needs the activity window to be attached before showAtLocation, and during
		// onCreate it is not yet attached.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				myHandler.sendMessage(msg);
			}
		}, 500);
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Only arg1 equal to 1 is handled. Returning false lets the Handler's own handleMessage
		// run as well.
		switch(msg.arg1){
			case 1:
				if(destroyed) break;//本页已销毁时不再弹出菜单
				LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View menuView = mLayoutInflater.inflate(R.layout.menu_bottom_shopinfo, null);
				menuView.findViewById(R.id.menu_bottom_bt1).setOnClickListener(this);
				menuView.findViewById(R.id.menu_bottom_bt2).setOnClickListener(this);
				menuView.findViewById(R.id.menu_bottom_bt3).setOnClickListener(this);
				menuView.findViewById(R.id.menu_bottom_bt4).setOnClickListener(this);
				// The popup gets no dismiss call or outside-touch setting here, so it stays at the
				// bottom while the page is shown.
				PopupWindow mPopupWindow = new PopupWindow(menuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				mPopupWindow.showAtLocation((View) findViewById(R.id.shopinfo), Gravity.BOTTOM, 0, 0);
				break;
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			// When Uid is 0, only the login screen opens and the share is not retried afterwards,
			// so the user taps again once logged in. A negative Uid does nothing. The menu actions
			// below follow the same pattern.
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				// thumb holds a local path under the app folder. Replacing that prefix with the
				// site root turns it into the web address of the same file.
				String img = shopData.get("thumb").replace(Util.getAppPath(), "http://www.food-portal.example");
				Bundle bundle = new Bundle();
				bundle.putString("content",shopData.get("content"));
				bundle.putString("pic",img);
				bundle.putString("title",shopData.get("name"));
				bundle.putString("images",img);
				// Locale.CHINA fixes how the %d digits are written, whatever the device locale is.
				bundle.putString("url",String.format(Locale.CHINA,"http://www.food-portal.example/item/shops-id-%d.html",sid));
				bundle.putString("file",shopData.get("thumb"));
				new Share().show(this, bundle);	
			}
			break;
		case R.id.menu_bottom_bt1://上传美图
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				final View layout = getLayoutInflater().inflate(R.layout.pop, null); 
				((TextView)layout.findViewById(R.id.pop_title)).setText("上传图片");
				ListView lv = (ListView)layout.findViewById(R.id.pop_listview);
				// Each row from Util.getPictureForm shows its "name" value. Its "catid" value is
				// read when the row is tapped.
				SimpleAdapter adp = new SimpleAdapter(this,Util.getPictureForm(),R.layout.pop_item ,new String[]{"name"},new int[]{R.id.pop_item_txt});
				lv.setAdapter(adp);
				final Dialog dlg = new Dialog(this,R.style.dialog);
				dlg.setContentView(layout);
				Window window = dlg.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // The dim amount only shows because FLAG_DIM_BEHIND is added on the next line.
                lp.dimAmount = 0.6f;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
						// A catid of "1" opens PhotoVideo with the Camera folder under request
						// 1236. A catid of "2" opens the system image picker under 1238. Any other
						// catid only closes the dialog.
						if(map.get("catid").equals("1")){
							Intent i = new Intent(Info.this,PhotoVideo.class);
							Bundle ext = new Bundle();
							ext.putString("path",Util.getAppPath().concat("/Camera/"));
							i.putExtras(ext);
							startActivityForResult(i, 1236);
						}else if(map.get("catid").equals("2")){
							startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1238);
						}
						dlg.dismiss();
					}
				});
				layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				dlg.show();
			}
			break;
		case R.id.menu_bottom_bt2://写点评
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				Intent p = new Intent(this,AddReview.class);
				Bundle pext = new Bundle();
				pext.putInt("sid", sid);
				pext.putString("name", shopData.get("name"));
				p.putExtras(pext);
				startActivity(p);
			}
			break;
		case R.id.menu_bottom_bt3:
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				Intent mp = new Intent(this,Detaile.class);
				Bundle mpext = new Bundle();
				mpext.putInt("sid", sid);
				mpext.putString("name", shopData.get("name"));
				mp.putExtras(mpext);
				startActivity(mp);
			}
			break;
		case R.id.menu_bottom_bt4://收藏
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				// Declared final so the worker thread below can read it.
				final Map<String, Object> params = Util.getMobile();
				params.put("id", sid);
				params.put("uid", Util.Uid);
				params.put("idtype", "subject");
				// The request runs off the UI thread. Its result comes back through runOnUiThread
				// because the message box touches views. A null reply shows the failure text, and
				// a reply without "Info" shows the format error.
				new Thread(new Runnable(){
					public void run() {
						final JSONObject json = new HttpClient().getJSON("http://www.food-portal.example/app/mobile.php?act=sendFavorites", params);
						runOnUiThread(new Runnable(){
							public void run() {
								if(json==null){
									nortetia.android.ui.Dialog.messageBox(Info.this, "提交数据失败");
								}else{
									try {
										nortetia.android.ui.Dialog.messageBox(Info.this, json.getString("Info"));
									} catch (JSONException e) {
										nortetia.android.ui.Dialog.messageBox(Info.this, "服务器返回的数据格式有误");
									}
								}
							}
						});
					}
				}).start();
			}
			break;
		case R.id.shop_info://商户详情
			Intent infoIntent = new Intent(this,Detaile.class);
			Bundle infoext = new Bundle();
			infoext.putInt("sid", sid);
			infoext.putString("name", shopData.get("name"));
			infoIntent.putExtras(infoext);
			startActivity(infoIntent);
			break;
		case R.id.shop_address_bt://百度地图
			// parseDouble throws on a missing or non-numeric value. Any coordinate under 1,
			// including a negative one, counts as unset. For example, the cached "0" becomes 0.0
			// and shows the not-marked message.
			double lat = Double.parseDouble(shopData.get("map_lat"));
			double lng = Double.parseDouble(shopData.get("map_lng"));
			if((lat<1) || (lng<1)){
				nortetia.android.ui.Dialog.messageBox(this,"该商户还未标注位置");
			}else{
				Intent intent = new Intent(this, BaiDuMap.class);
				Bundle extras = new Bundle();
				extras.putDouble("lat", lat);
				extras.putDouble("lng", lng);
				intent.putExtras(extras);
				startActivity(intent);
			}
			break;
		case R.id.shop_telphone_bt://电话
			// An empty string means there is no phone. ACTION_DIAL only fills in the dialer and
			// places no call.
			if(shopData.get("c_dianhua").equals("")){
				nortetia.android.ui.Dialog.messageBox(this, "该商户还未填写联系电话");
			}else{
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+shopData.get("c_dianhua") ));   
				startActivity(intent);
			}
			break;
		case R.id.albumpic://相册
			Intent iab = new Intent(this,Album.class);
			Bundle iabext = new Bundle();
			iabext.putInt("sid", sid);
			iabext.putString("name",shopData.get("name"));
			iab.putExtras(iabext);
			startActivity(iab);
			break;
		case R.id.shop_pic://环境图
			Intent ihj = new Intent(this,HuanJing.class);
			Bundle hjext = new Bundle();
			hjext.putInt("sid", sid);
			hjext.putString("name",shopData.get("name"));
			ihj.putExtras(hjext);
			startActivity(ihj);
			break;
		case R.id.review_more://更多点评
			Intent pp = new Intent(this,Review.class);
			Bundle ppext = new Bundle();
			ppext.putInt("sid", sid);
			ppext.putString("name", shopData.get("name"));
			pp.putExtras(ppext);
			startActivity(pp);
			break;
		case R.id.shop_zhoub://周边商户
			Intent zd = new Intent(this,ZhouBian.class);
			Bundle zdext = new Bundle();
			zdext.putInt("sid", sid);
			// These coordinates skip the under-1 check above, so unset ones are sent as 0.0.
			zdext.putDouble("lat", Double.parseDouble(shopData.get("map_lat")));
			zdext.putDouble("lng", Double.parseDouble(shopData.get("map_lng")));
			zd.putExtras(zdext);
			startActivity(zd);
			break;
		case R.id.shop_fend://分店
			Intent fd = new Intent(this,Branch.class);
			Bundle fdext = new Bundle();
			fdext.putInt("sid", sid);
			// sids must be an integer string, otherwise parseInt throws.
			fdext.putInt("sids", Integer.parseInt(shopData.get("sids")));			
			fd.putExtras(fdext);
			startActivity(fd);			
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped here, so the branches below rely on data only
		// for RESULT_OK.
		if(resultCode != RESULT_OK) return;
		if(requestCode==1236){
			// PhotoVideo returns the saved photo's path in the "file" extra.
			String file = data.getStringExtra("file");
			Intent i = new Intent(this,AddPicture.class);
			Bundle ext = new Bundle();
			ext.putInt("sid", sid);
			// Both request branches build the same AddPicture bundle, with album and type 0 and an
			// empty name. Only the file path differs.
			ext.putInt("albumid", 0);
			ext.putInt("type", 0);
			ext.putString("file", file);
			ext.putString("title", shopData.get("name"));
			ext.putString("name", "");
			i.putExtras(ext);
			startActivity(i);
		}else if(requestCode==1238 ){
			// AddPicture expects a file path, so the gallery content URI is resolved to its file
			// path through the MediaStore DATA column; a pick that gives no row or no path is ignored.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			if (cursor == null) return;
			String picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex >= 0) picturePath = cursor.getString(columnIndex);
			}
			cursor.close();
			if (picturePath == null) return;
			
			Intent i = new Intent(this,AddPicture.class);
			Bundle ext = new Bundle();
			ext.putInt("sid", sid);
			ext.putInt("albumid", 0);
			ext.putInt("type", 0);
			ext.putString("file", picturePath);
			ext.putString("title", shopData.get("name"));
			ext.putString("name", "");
			i.putExtras(ext);
			startActivity(i);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause in onPause, so the page's visible time is recorded
		// between the two calls.
		StatService.onResume(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// handleMessage checks this flag before it shows the popup.
		destroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	//从服务器取商户信息
	private Map<String, String> getShopData(int sid) {
		// Starts from the cached row, so keys the server does not send here, such as name, keep
		// their cached values and the server's fields overwrite the rest.
		Map<String,String> map = Util.getShopInfo(sid);
		Map<String,Object> params = Util.getMobile();
		params.put("sid", sid);
		// A null reply shows the not-found message and returns the cached details.
		JSONObject json = new HttpClient().getJSON(Util.shopInfo,params);
		if(json!=null){
			try {
				// A non-numeric avgsort throws NumberFormatException, which is caught below with
				// the same message as a missing key.
				float avgsort = Float.parseFloat(json.getString("avgsort"))/2;
				// avgsort is out of 10, halved to five stars. Each star is full at or above its
				// index, half above the index below, otherwise empty. For example, avgsort 7 gives
				// stars 1-3 start_02, star 4 start_01 and star 5 start_00.
				map.put("start1", String.format("%d",avgsort>=1?R.drawable.start_02:(avgsort>0?R.drawable.start_01:R.drawable.start_00)));
				map.put("start2", String.format("%d",avgsort>=2?R.drawable.start_02:(avgsort>1?R.drawable.start_01:R.drawable.start_00)));
				map.put("start3", String.format("%d",avgsort>=3?R.drawable.start_02:(avgsort>2?R.drawable.start_01:R.drawable.start_00)));
				map.put("start4", String.format("%d",avgsort>=4?R.drawable.start_02:(avgsort>3?R.drawable.start_01:R.drawable.start_00)));
				map.put("start5", String.format("%d",avgsort>=5?R.drawable.start_02:(avgsort>4?R.drawable.start_01:R.drawable.start_00)));
				map.put("avgprice", json.getString("avgprice"));
				map.put("sort1", json.getString("sort1"));
				map.put("sort2", json.getString("sort2"));
				map.put("sort3", json.getString("sort3"));
				map.put("c_xxdizhi", json.getString("c_xxdizhi"));
				map.put("c_dianhua", json.getString("c_dianhua"));
				map.put("map_lat", json.getString("map_lat"));
				map.put("map_lng", json.getString("map_lng"));
				map.put("sids", json.getString("sids"));
				map.put("content", json.getString("content"));
				// Stored as the app folder plus the server's relative path. This is the form that
				// the share action turns back into a web address.
				map.put("thumb", String.format("%s/%s",Util.getAppPath(),json.getString("thumb")));
				// This runs only if every field above parsed. One missing key skips the local
				// update and leaves the cached details partly replaced.
				syncSaveData(sid,json);//更新数据到本机
			} catch (JSONException e) {
				// The map keeps whatever was put before the failing key, and onCreate then parses
				// the star entries from it.
				nortetia.android.ui.Dialog.messageBox(this,"服务器返回的数据格式不正确");
			} catch (NumberFormatException e) {
				nortetia.android.ui.Dialog.messageBox(this,"服务器返回的数据格式不正确");
			}
			// This block runs even when the one above failed. A missing key or bad number in the
			// review drops it silently, and the review list then gets no adapter.
			try {
				JSONObject rev = json.getJSONObject("rev");		
				Map<String,String> rmap = new HashMap<String, String>();
				String face = rev.getString("face");
				// Unlike avgsort, stars is used as it is, without halving. For example, 3.5 gives
				// stars 1 to 3 start_02, star 4 start_01 and star 5 start_00.
				float sort = Float.parseFloat(rev.getString("stars"));
				// When the avatar file exists locally it becomes face. Otherwise the row gets a
				// remote url and the placeholder image as face.
				rmap.put("file",String.format(Locale.CHINA,"%s/%s",Util.getAppPath(),face));
				if(!(new File(rmap.get("file"))).exists()){
					rmap.put("url",String.format(Locale.CHINA,"http://www.food-portal.example/%s",face));
					rmap.put("face",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
				}else{
					rmap.put("face",rmap.get("file"));
				}
				rmap.put("username",rev.getString("username"));
				rmap.put("start1", String.format("%d",sort>=1?R.drawable.start_02:(sort>0?R.drawable.start_01:R.drawable.start_00)));
				rmap.put("start2", String.format("%d",sort>=2?R.drawable.start_02:(sort>1?R.drawable.start_01:R.drawable.start_00)));
				rmap.put("start3", String.format("%d",sort>=3?R.drawable.start_02:(sort>2?R.drawable.start_01:R.drawable.start_00)));
				rmap.put("start4", String.format("%d",sort>=4?R.drawable.start_02:(sort>3?R.drawable.start_01:R.drawable.start_00)));
				rmap.put("start5", String.format("%d",sort>=5?R.drawable.start_02:(sort>4?R.drawable.start_01:R.drawable.start_00)));
				
				rmap.put("price",rev.getString("price"));
				rmap.put("sort1",rev.getString("sort1"));
				rmap.put("sort2",rev.getString("sort2"));
				rmap.put("sort3",rev.getString("sort3"));
				rmap.put("info",rev.getString("content"));
				rmap.put("time",rev.getString("posttime"));
				// The list shows just this one review row.
				ReviewAdapter adp = new ReviewAdapter(this);
				ListView lv = (ListView)findViewById(R.id.shop_review);
				lv.setDivider(null);
				lv.setAdapter(adp);
				adp.addObject(rmap);
			} catch (JSONException e) {
			} catch (NumberFormatException e) {
			}
		}else{
			nortetia.android.ui.Dialog.messageBox(this,"该商户不存在或已被删除");
		}
		return map;
	}
	private void syncSaveData(int sid, JSONObject json) {
		try {
			// Text values pass through sqlQuote so that each stays inside its quoted literal. sids
			// goes through getInt, which also accepts a numeric string. A missing key or
			// non-numeric sids throws here, before the database is opened, so nothing is written.
			String sql = String.format(Locale.CHINA,"update sc_shops set sort1='%s',sort2='%s',sort3='%s',content='%s',c_kaojin='%s',c_yyeshijian='%s',c_gongjiao='%s',c_xxdizhi='%s',sids=%d where sid=%d",sqlQuote(json.getString("sort1")),sqlQuote(json.getString("sort2")),sqlQuote(json.getString("sort3")),sqlQuote(json.getString("content")),sqlQuote(json.getString("c_kaojin")),sqlQuote(json.getString("c_yyeshijian")),sqlQuote(json.getString("c_gongjiao")),sqlQuote(json.getString("c_xxdizhi")),json.getInt("sids"),sid);
			Sqlite3 db = new Sqlite3(Util.dbfile);
			// A shop reached from a list that caches nothing gets its row here, so the update has one.
			db.exec("insert or ignore into sc_shops (sid,name) values (?,?)", new Object[] { sid, getIntent().getExtras().getString("name") });
			db.exec(sql);
			// Details shows these two as well, and sends them back when edited; AddBranch reads area and category.
			db.exec("update sc_shops set description=?,c_dianhua=?,aid=?,catid=? where sid=?", new Object[] { json.getString("description"), json.getString("c_dianhua"), json.getString("aid"), json.getString("catid"), sid });
			db.close();
		} catch (JSONException e) {
		}
	}
	//转义单引号，用于拼接到SQL字符串常量中
	private static String sqlQuote(String value) {
		// Doubles each single quote, so "it's" becomes "it''s", which SQLite reads back as one
		// quote inside a string literal. A null value stays null, and String.format then writes it
		// as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
