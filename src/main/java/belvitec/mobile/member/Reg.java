/*
 * Registration screen. On submit it checks the four fields in a fixed order, shows a message and
 * stops at the first one that fails, and otherwise sends name, mail and password on a worker
 * thread. On success it stores the returned user info and closes.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Registration form. onClick sends the request on a worker thread and shows the answer on the
 * main thread.
 */
public class Reg extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.reg);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
        ((TextView)findViewById(R.id.menu_text)).setText("注册会员");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_back:
			this.onBackPressed();
			this.finish();
			break;
		case R.id.submit:
			// All four inputs are trimmed, so spaces at either end of the passwords count neither
			// toward being empty nor in the match.
			String name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
			String mail = ((EditText)findViewById(R.id.mail)).getText().toString().trim();
			String pass1 = ((EditText)findViewById(R.id.pass1)).getText().toString().trim();
			String pass2 = ((EditText)findViewById(R.id.pass2)).getText().toString().trim();
			if(name.equals("")){
				Dialog.messageBox(this, "请输入您的登录名");
				return;
			}else if(mail.equals("")){
				Dialog.messageBox(this, "请输入您的邮箱");
				return;
			}else if(pass1.equals("")){
				Dialog.messageBox(this,"请输入您的登录密码");
				return;
			}else if(!pass1.equals(pass2)){
				Dialog.messageBox(this,"您两次" + "输入的登录密码不一致");
				return;
			}
			// Built on the main thread and made final so the worker can read it. The server gets
			// pass1, which at this point equals pass2.
			final Map<String,Object> param = Util.getMobile();
			param.put("name", name);
			param.put("mail", mail);
			param.put("pass", pass1);
			new Thread(new Runnable(){
				public void run() {
					// The network call runs on the worker. The reply is handed to the main thread
					// because Dialog and finish touch the UI.
					final JSONObject json = new HttpClient().getJSON(Util.reg_url, param);
					runOnUiThread(new Runnable(){
						public void run() {
							// A null result, with no usable JSON object, gets the generic failure
							// message.
							if(json == null){
								Dialog.messageBox(Reg.this, "提交注册数据失败");
								return;
							}
							try {
								// Both "Status" and "Info" must be present even on success. A
								// missing key throws and shows the bad-format message instead.
								String status = json.getString("Status");
								String info = json.getString("Info");
								if(status.equals("Ok")){
									Dialog.messageBox(Reg.this, "注册成功");
									// The whole reply object goes to saveUserInfo before the
									// screen closes.
									Util.saveUserInfo(json);
									Reg.this.onBackPressed();
									Reg.this.finish();
								}else
									Dialog.messageBox(Reg.this, "注册失败：" + info);
							} catch (JSONException e) {
								e.printStackTrace();
								Dialog.messageBox(Reg.this, "服务器返回的数据格式不正确");
							}
						}
					});
				}
			}).start();
			break;
		}
	}
	
	protected void onResume() {
		super.onResume();
		StatService.onResume(this); //统计时长
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this); //统计时长
	}
}
