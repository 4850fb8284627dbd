/*
 * A form for recommending a dish: the user picks a shop and a dish, enters a reason and its
 * features, and submits them. sid and albumid can arrive as intent extras or be chosen in
 * SelectShop and SelectAlbum, whose results come back through onActivityResult; 0 in either means
 * nothing has been chosen. Submit validates the input on the device, posts the fields on a
 * background thread and handles the JSON reply on the UI thread.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.SelectAlbum;
import belvitec.mobile.SelectShop;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class WoYaoTJ extends Activity implements View.OnClickListener {
	private int sid=0;
	private int albumid=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.meishi_tuijian_woyao);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);	  
        
        // Without extras, getExtras returns null and the exception is swallowed, so both ids stay
        // 0 and the labels keep their layout text.
        try{
            Bundle bundle = getIntent().getExtras();
            sid = bundle.getInt("sid");
            albumid = bundle.getInt("albumid");
            ((TextView)findViewById(R.id.shop_name)).setText(bundle.getString("name"));
            ((TextView)findViewById(R.id.album_name)).setText(bundle.getString("title"));
        }catch(Exception e){}
        
        ((TextView) findViewById(R.id.menu_text)).setText("我要推荐");

	    findViewById(R.id.menu_back).setOnClickListener(this);
	    findViewById(R.id.submit).setOnClickListener(this);
	    findViewById(R.id.shop_name).setOnClickListener(this);
	    findViewById(R.id.album_name).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.shop_name:
				// Request code 1230 marks a shop pick in onActivityResult.
				startActivityForResult(new Intent(this,SelectShop.class),1230);
				break;
			case R.id.submit:
				String liyou = ((EditText)findViewById(R.id.liyou)).getText().toString().trim();
				String tedian = ((EditText)findViewById(R.id.tedian)).getText().toString().trim();
				
				// The checks run in order and stop at the first failure, so each tap shows at most
				// one message.
				if(sid==0){
					Dialog.messageBox(this, "请选择您要推荐的菜品所属商户");
				}else if(albumid==0){
					Dialog.messageBox(this, "请选择您要推荐的菜品");
				}else if(liyou.equals("")){
					Dialog.messageBox(this, "请输入您要推荐该菜品的理由");
				}else if(tedian.equals("")){
					Dialog.messageBox(this, "请输入您要推荐的菜品特点");
				}else{
				    // Built on the UI thread and declared final so the worker thread can read it.
				    final Map<String,Object> params = Util.getMobile();
					params.put("uid",Util.Uid);
					params.put("sid",sid);
					params.put("albumid",albumid);
					params.put("info", liyou);
					params.put("des", tedian);
				  
					new Thread(new Runnable(){
						@Override
						public void run() {
							final JSONObject json = new HttpClient().getJSON(Util.myrecommen, params);
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									try{
										// Status "Ok" means accepted, and the screen then closes. The server's
										// Info text is shown either way; no reply at all is reported as a failed send.
										if(json==null){
											Dialog.messageBox(WoYaoTJ.this, "发送数据失败");
										}else if(json.getString("Status").equals("Ok")){
											Dialog.messageBox(WoYaoTJ.this, json.getString("Info"));

											WoYaoTJ.super.onBackPressed();
											finish();
										}else{
											Dialog.messageBox(WoYaoTJ.this, json.getString("Info"));
										}
									}catch(JSONException e){
										Log.e(Util.tag,e.getMessage());
									}
								}
							});
						}
					}).start();
				}
				break;
			case R.id.album_name:
				Intent ms = new Intent(this,SelectAlbum.class);
				// Passes the current sid, which is 0 if no shop has been chosen yet; request code
				// 1231 marks a dish pick.
				ms.putExtra("sid", sid);
				startActivityForResult(ms, 1231);				
				break;
			case R.id.menu_back:
			  super.onBackPressed();
			  finish();
			  break;
		}		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick keeps the previous choice; a result without the id extra resets it to
		// 0, which submit then rejects.
		if (resultCode == RESULT_OK){
			if(requestCode == 1230){
				sid = data.getIntExtra("sid",0);
				((TextView)findViewById(R.id.shop_name)).setText(data.getStringExtra("name"));
			}else if(requestCode == 1231){
				albumid = data.getIntExtra("albumid",0);
				((TextView)findViewById(R.id.album_name)).setText(data.getStringExtra("name"));
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		com.baidu.mobstat.StatService.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.baidu.mobstat.StatService.onPause(this);
	}	
}
