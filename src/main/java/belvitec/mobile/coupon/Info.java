/*
 * Shows one coupon's details and the actions on them. onCreate reads the coupon id from the
 * intent, registers this activity as click handler, then getCouponInfo loads one joined coupon and
 * shop row from the local SQLite file into the coupon map and fills the star icons and text views.
 * onClick reads that map to open the picture screen, the map screen or the dialer, or opens a
 * phone-number dialog whose submission posts to the server on a worker thread. The coupon map is
 * set before any click can arrive because getCouponInfo runs at the end of onCreate.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.ui.BaiDuMap;

import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 优惠券详情
 * */
public class Info extends Activity implements OnClickListener {
	/**
	 * Coupon id taken from the launching intent's "cid" extra; used in the SQL query and sent with
	 * the download request.
	 */
	private int cid = 0;
	/**
	 * Column name to value for the loaded row; set once in getCouponInfo and read by the picture,
	 * address and phone branches of onClick.
	 */
	private Map<String,String> coupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Callers must put an int "cid" extra; getInt returns 0 when the key is absent.
		cid = getIntent().getExtras().getInt("cid");
		
		((TextView)findViewById(R.id.menu_title)).setText("优惠券详情");
		// The top-bar share slot is reused as a save button that opens the coupon picture screen.
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.ico_save);
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.down).setOnClickListener(this);
		
		findViewById(R.id.bt_addr).setOnClickListener(this);
		findViewById(R.id.bt_tel).setOnClickListener(this);
		
		// Runs last so that the views it fills already exist.
		getCouponInfo();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
			
		case R.id.menu_share:
			Intent i = new Intent(this,Info2.class);
			// Info2 reads the "picture" extra to build both its local file path and its download
			// address.
			i.putExtra("thumb",coupon.get("thumb"));
			i.putExtra("picture",coupon.get("picture"));
			startActivity(i);
			break;
			
		case R.id.bt_addr:
			double lat = Double.parseDouble(coupon.get("map_lat"));
			double lng = Double.parseDouble(coupon.get("map_lng"));
			// Coordinates below 1 count as unset, so a stored 0 for either one shows the message
			// instead of opening the map.
			if (lat<1 || lng<1) {
				nortetia.android.ui.Dialog.messageBox(this,"该商户还未标注位置");
			}else {
				i = new Intent(this,BaiDuMap.class);
				Bundle extras = new Bundle();
				extras.putDouble("lat",lat);
				extras.putDouble("lng",lng);
				i.putExtras(extras);
				startActivity(i);
			}
			break;
			
		case R.id.bt_tel:
			// An empty phone string means none was entered; otherwise ACTION_DIAL opens the dialer
			// with the number filled in, without placing the call.
			if (coupon.get("c_dianhua").equals("")) {
				nortetia.android.ui.Dialog.messageBox(this,"该商户还未填写联系电话");
			}else {
				i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+coupon.get("c_dianhua")));
				startActivity(i);
			}
			break;
			
		case R.id.down:
			// The popup reuses an album layout, retitled and re-hinted to take a phone number.
			final View popView = getLayoutInflater().inflate(R.layout.pop_add_album, null);
			((TextView)popView.findViewById(R.id.pop_title)).setText("下载到手机");
			final EditText phoneEdit = (EditText)popView.findViewById(R.id.pop_edit);
			phoneEdit.setHint("输入手机号码");
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			
			final Dialog dlg = new Dialog(this, R.style.dialog);
			dlg.setContentView(popView);
			Window dialogWindow = dlg.getWindow();
			LayoutParams attrs = dialogWindow.getAttributes();
			attrs.dimAmount = 0.6f;// 设置窗口的背景暗度
			// The dim amount only takes effect with FLAG_DIM_BEHIND set, and setAttributes applies
			// the changed attributes to the dialog window.
			dialogWindow.addFlags(LayoutParams.FLAG_DIM_BEHIND);
			dialogWindow.setAttributes(attrs);
			
			popView.findViewById(R.id.pop_submit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Trimming makes input of only spaces count as empty, which keeps the dialog
					// open with a prompt.
					String tel = ((EditText)popView.findViewById(R.id.pop_edit)).getText().toString().trim();
					if (tel.equals("")) {
						nortetia.android.ui.Dialog.messageBox(Info.this, "请输入电话号码");
						
					}else{
						//向服务器发送数据
						dlg.dismiss();
						
						// Adds user id, coupon id and phone to the map from Util.getMobile; the
						// map is final so the worker thread can read it.
						final Map<String,Object> params = Util.getMobile();
						params.put("uid",Util.Uid);
						params.put("cid",cid);
						params.put("phone",tel);
						final String url = "http://www.food-portal.example/app/mobile.php?act=printCoupon";
						
						// The request runs on a worker thread; the reply is shown on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// A null result is reported below as a failed submission.
								final JSONObject json = new HttpClient().getJSON(url, params);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (json == null) {
											nortetia.android.ui.Dialog.messageBox(Info.this,"数据提交失败");
											
										}else{
											try {
												// Shows the server's "Info" text; a reply without
												// that key throws JSONException and gets the
												// bad-format message instead.
												nortetia.android.ui.Dialog.messageBox(Info.this,json.getString("Info"));
												
											} catch (JSONException e) {
												nortetia.android.ui.Dialog.messageBox(Info.this,"服务器返回的数据格式有误");
											}
										}
									}
								});
							}
						}).start();
					}
				}
			});

			popView.findViewById(R.id.pop_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.dismiss();
				}
			});
			dlg.show();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the statistics library records when this screen is visible.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private void getCouponInfo(){
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Joining on sid returns the coupon and its shop in a single row; cid goes in through %d,
		// so only an integer reaches the SQL.
		coupon = db.getRow(String.format(Locale.CHINA, 
		"select a.subject,a.info,a.endtime,b.name,b.subname,b.c_dianhua,b.c_xxdizhi,b.avgsort,b.map_lat,b.map_lng,a.thumb,a.picture from sc_coupon as a,sc_shops as b where a.cid=%d and a.sid=b.sid",
		cid));
		// Closed at once; afterwards all shown data comes from the coupon map.
		db.close();
		
		// Star n is full when sort >= n, half when sort > n-1, else empty; for 3.5 that gives
		// three full, the fourth half and the fifth empty.
		float sort = Float.parseFloat(coupon.get("avgsort"));
		((ImageView)findViewById(R.id.review_start1)).setImageResource(sort>=1?R.drawable.start_02:sort>0?R.drawable.start_01:R.drawable.start_00);
		((ImageView)findViewById(R.id.review_start2)).setImageResource(sort>=2?R.drawable.start_02:sort>1?R.drawable.start_01:R.drawable.start_00);
		((ImageView)findViewById(R.id.review_start3)).setImageResource(sort>=3?R.drawable.start_02:sort>2?R.drawable.start_01:R.drawable.start_00);
		((ImageView)findViewById(R.id.review_start4)).setImageResource(sort>=4?R.drawable.start_02:sort>3?R.drawable.start_01:R.drawable.start_00);
		((ImageView)findViewById(R.id.review_start5)).setImageResource(sort>=5?R.drawable.start_02:sort>4?R.drawable.start_01:R.drawable.start_00);
		
		((TextView)findViewById(R.id.title)).setText(coupon.get("subject"));
		((TextView)findViewById(R.id.info)).setText(coupon.get("info"));
		
		((TextView)findViewById(R.id.yxq_time)).setText(coupon.get("endtime"));
		
		((TextView)findViewById(R.id.name)).setText(coupon.get("name"));
		((TextView)findViewById(R.id.address)).setText(coupon.get("c_xxdizhi"));
		((TextView)findViewById(R.id.telphone)).setText(coupon.get("c_dianhua"));
	}
}
