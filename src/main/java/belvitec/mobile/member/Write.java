/*
 * Composes a message to one recipient and submits it. The recipient's uid and name come either
 * from the starting intent's extras or from SelectFriend through onActivityResult with request
 * code 1230. Either way, the uid field holds the target that submit sends as "fid". Submitting
 * posts on a worker thread, shows the server's reply, and closes the screen when Status is "Ok".
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class Write extends Activity implements View.OnClickListener{
	/**
	 * 0 until a recipient is set; submit sends whatever value it holds.
	 */
	private int uid=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_write);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TextView tv=(TextView) findViewById(R.id.name);
        // Placeholder text is set first, so it stays when no extras are passed.
        tv.setText("点击这里选择收信人");
        try{
        	// Without extras, getExtras() returns null and the exception is swallowed, leaving uid
        	// at 0 and the placeholder shown.
        	uid=this.getIntent().getExtras().getInt("uid");
        	tv.setText(this.getIntent().getExtras().getString("name"));
        }catch(Exception e){}				
        ((TextView)findViewById(R.id.menu_text)).setText("写私信");
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        // The name label is also the control that opens the friend picker.
        tv.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.name:
			Intent i=new Intent(this,SelectFriend.class);
			// 1230 identifies this request in onActivityResult.
			startActivityForResult(i,1230);
			break;
		case R.id.submit:
			final String info=((EditText)findViewById(R.id.info)).getText().toString().trim();
			// Trimmed first, so input made only of spaces counts as empty.
			if(info.equals("")){
                Dialog.messageBox(this,"请输入您想对好友说的话");
            }else{
                final Map<String,Object> params=Util.getMobile();
                params.put("uid",Util.Uid);
                params.put("fid",uid);
                params.put("info",info);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs on a worker thread; its result is handled back on
                        // the UI thread, where a null means the send failed.
                        final JSONObject json=new HttpClient().getJSON(Util.send_msg, params);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(json==null){
                                	Dialog.messageBox(Write.this,"消息发送失败");return;
                                }
                                try{
                                    // The server's "Info" text is shown for every parsed reply,
                                    // whether or not it reports success.
                                    Dialog.messageBox(Write.this,json.getString("Info"));
                                    // On "Ok" the input is cleared and the screen closes;
                                    // otherwise it stays open for another try.
                                    if(json.getString("Status").equals("Ok")){
                                    	((EditText)findViewById(R.id.info)).setText("");
                                    	Write.super.onBackPressed();
                                    	finish();
                                    }
                                }catch (JSONException e)
                                {
                                	Dialog.messageBox(Write.this,"服务器返回的数据格式错误");
                                }
                            }
                        });
                    }
                }).start();
            }
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled picks and other request codes leave the recipient unchanged. A picked result
		// with no "uid" sets it to 0.
		if(requestCode==1230 && resultCode==RESULT_OK){
			uid=intent.getIntExtra("uid", 0);
			TextView tv=(TextView) findViewById(R.id.name);
			tv.setText(intent.getStringExtra("name"));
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
