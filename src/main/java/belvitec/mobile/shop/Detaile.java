/*
 * Shows one shop's stored details and lets a signed-in user edit and submit them. onCreate loads
 * the record for the sid in the intent through Util.getShopInfo. It fills two parallel sets of
 * views, read-only TextViews and their "_e" edit counterparts, with the same values. The top-right
 * button swaps the read-only views for the edit views and shows the submit row. Submit sends the
 * trimmed edited fields with the user id on a worker thread and handles the reply on the main
 * thread.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.member.Login;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class Detaile extends Activity implements OnClickListener {
	/**
	 * Shop id from the intent extras, used both to load the record and as the sid field of the
	 * update.
	 */
	private int sid = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.sp_detaile);
	    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_shopinfo);
	    this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN); 
	    sid = this.getIntent().getExtras().getInt("sid");
	    ((TextView)findViewById(R.id.shop_name)).setText(this.getIntent().getExtras().getString("name"));
	    // The share button slot is reused as the edit button, with its icon replaced.
	    findViewById(R.id.menu_share).setBackgroundResource(R.drawable.menu_modify);
	    ((TextView)findViewById(R.id.menu_title)).setText("商户详细信息");
	    findViewById(R.id.menu_back).setOnClickListener(this);
	    findViewById(R.id.menu_share).setOnClickListener(this);
	    findViewById(R.id.shop_submit).setOnClickListener(this);
	    // Both view sets start with identical text, so submitting without edits sends back the
	    // loaded values, trimmed.
	    Map<String, String> map = Util.getShopInfo(sid);
	    ((TextView)findViewById(R.id.shop_info)).setText(map.get("content"));
	    ((TextView)findViewById(R.id.shop_tese)).setText(map.get("description"));
	    ((TextView)findViewById(R.id.shop_yysj)).setText(map.get("c_yyeshijian"));
	    ((TextView)findViewById(R.id.shop_gjxx)).setText(map.get("c_gongjiao"));
	    ((TextView)findViewById(R.id.shop_tel)).setText(map.get("c_dianhua"));
	    ((TextView)findViewById(R.id.shop_addr)).setText(map.get("c_xxdizhi"));
	    ((EditText)findViewById(R.id.shop_info_e)).setText(map.get("content"));
	    ((EditText)findViewById(R.id.shop_tese_e)).setText(map.get("description"));
	    ((EditText)findViewById(R.id.shop_yysj_e)).setText(map.get("c_yyeshijian"));
	    ((EditText)findViewById(R.id.shop_gjxx_e)).setText(map.get("c_gongjiao"));
	    ((TextView)findViewById(R.id.shop_tel_e)).setText(map.get("c_dianhua"));
	    ((TextView)findViewById(R.id.shop_addr_e)).setText(map.get("c_xxdizhi"));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.menu_back:
				super.onBackPressed();
	            finish();
		        break;
		    case R.id.menu_share:
		    	// Uid zero opens the login screen; edit mode appears only if Uid is positive when
		    	// it is tested again right after.
		    	if(Util.Uid==0)
		    		this.startActivity(new Intent(this,Login.class));
		    	if(Util.Uid>0){
		    		// Visibility is switched one way only; nothing here returns the page to
		    		// read-only mode.
		    		findViewById(R.id.shop_info).setVisibility(View.GONE);
		    		findViewById(R.id.shop_tese).setVisibility(View.GONE);
		    		findViewById(R.id.shop_yysj).setVisibility(View.GONE);
		    		findViewById(R.id.shop_gjxx).setVisibility(View.GONE);
		    		findViewById(R.id.shop_tel).setVisibility(View.GONE);
		    		findViewById(R.id.shop_addr).setVisibility(View.GONE);
		    		findViewById(R.id.shop_info_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_tese_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_yysj_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_gjxx_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_tel_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_addr_e).setVisibility(View.VISIBLE);
		    		findViewById(R.id.shop_submit_ly).setVisibility(View.VISIBLE);
		    	}
		    	break;
		    case R.id.shop_submit:
		    	final HttpClient http = new HttpClient();
		    	final Map<String, Object> data = new HashMap<String, Object>();
		    	// The keys match the field names read from getShopInfo, plus uid and sid to say
		    	// who edits which shop.
		    	data.put("uid",Util.Uid);
		    	data.put("sid",sid);
		    	data.put("content", ((EditText)findViewById(R.id.shop_info_e)).getText().toString().trim());
		    	data.put("description", ((EditText)findViewById(R.id.shop_tese_e)).getText().toString().trim());
		    	data.put("c_yyeshijian", ((EditText)findViewById(R.id.shop_yysj_e)).getText().toString().trim());
		    	data.put("c_gongjiao", ((EditText)findViewById(R.id.shop_gjxx_e)).getText().toString().trim());
		    	data.put("c_xxdizhi", ((EditText)findViewById(R.id.shop_addr_e)).getText().toString().trim());
		    	data.put("c_dianhua", ((EditText)findViewById(R.id.shop_tel_e)).getText().toString().trim());
		    	// The reply needs "Status" and "Info" keys. Only the exact text "Ok" closes the
		    	// page; any other status shows Info. No reply or a missing key ends in the
		    	// generic failure message.
		    	new Thread(new Runnable(){
		    		public void run(){
		    			// The network call runs off the main thread, and its result is handed to
		    			// runOnUiThread because dialogs and finish must run on the main thread.
		    			final JSONObject reply = http.getJSON(Util.ModifyShopInfo, data);
		    			runOnUiThread(new Runnable(){
		    				public void run(){
		    					try {
		    						String status = reply.getString("Status");
		    						String message = reply.getString("Info");
		    						if(status.equals("Ok")){
		    							Dialog.messageBox(Detaile.this, message);
		    							// Runs Activity's own back handling through the outer
		    							// class, then finish closes this page.
		    							Detaile.super.onBackPressed();
		    							finish();
		    						}else
		    							Dialog.messageBox(Detaile.this, "数据提交失败："+message);
		    					} catch (Exception e) {
		    						e.printStackTrace();
		    						Dialog.messageBox(Detaile.this, "数据提交失败");
		    					}
		    				}
		    			});
		    		}
		    	}).start();
		    	break;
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
}
