/*
 * Lets the signed-in user change their password: onCreate wires the back and submit buttons, and
 * onClick checks the three fields and then posts uid, old and new password to the server on a
 * worker thread. The JSON reply is handled back on the UI thread. A Status of Ok closes the
 * screen, and any other outcome shows a message and keeps the screen open.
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

public class ChangePass extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_change_pass);
		Window mWindow = getWindow();
		mWindow.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);		
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView) findViewById(R.id.menu_text)).setText("修改密码");
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.menu_back:
				super.onBackPressed();
				finish();
    			break;	
			case R.id.submit:
				String old = ((EditText) findViewById(R.id.old)).getText().toString().trim();
				String pass1 = ((EditText) findViewById(R.id.pass1)).getText().toString().trim();
				String pass2 = ((EditText) findViewById(R.id.pass2)).getText().toString().trim();
				// Inputs are trimmed, so a field of only spaces counts as empty. The checks run in
				// order (old, new, match), and each failure shows one message and leaves the
				// switch at break.
				if(old.equals("")) {
					Dialog.messageBox(ChangePass.this, "请输入您的旧密码");
					break;
				}
				if(pass1.equals("")){
					Dialog.messageBox(ChangePass.this, "请输入新密码");
					break;
				}
				// An empty confirmation with a non-empty new password ends up here, since "abc"
				// differs from "".
				if(!pass1.equals(pass2)) {
					Dialog.messageBox(ChangePass.this, "您两次输入的新密码不一致");
					break;
				}
				final Map<String,Object> params = Util.getMobile();
				params.put("uid", Util.Uid);
				params.put("old", old);
				params.put("pass", pass1);
				// The request runs off the main thread because Android forbids network I/O there.
				// The result comes back through runOnUiThread because dialogs must be shown on the
				// UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final JSONObject json = new HttpClient().getJSON("https://www.food-portal.example/app/portal.mobile.php?act=userChangePass", params);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(json == null) {
									Dialog.messageBox(ChangePass.this, "数据提交失败");
								}else {
									try {
										// Both keys are read before Status is checked, so a reply
										// without Info throws JSONException and reports a format
										// error even when Status is Ok.
										String status = json.getString("Status");
										String info = json.getString("Info");
										if(status.equals("Ok")) {
											Dialog.messageBox(ChangePass.this, "您的登录密码已修改");
											// Qualified super reaches the activity's onBackPressed
											// from inside the anonymous Runnable.
											ChangePass.super.onBackPressed();
											finish();
										}else {
											Dialog.messageBox(ChangePass.this, "密码修改失败："+info);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Dialog.messageBox(ChangePass.this, "服务器返回数据格式有误");
									}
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
