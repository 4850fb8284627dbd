/*
 * Finishes a third-party login by creating or binding a site account. It reads the credentials and
 * profile that Login's handler placed in the intent extras and prefills the name field with the
 * nickname. On submit it posts name, mail and pass together with those credentials on a worker
 * thread. On success it stores the passport and user info and closes; otherwise it shows the
 * server's message.
 */
package belvitec.mobile.member;

import android.app.Activity;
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

/**
 * These fields keep the intent extras for the activity's lifetime so onClick can send them with
 * the form.
 */
public class LoginBind extends Activity implements View.OnClickListener {
	private String psname;
	private String openid;
	private String token;
	private String expire;
	private String name;
	private String sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login_bind);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView)findViewById(R.id.menu_text)).setText("第三方登录成功");
		findViewById(R.id.submit).setOnClickListener(this);

		// This expects to be started from Login's handler, which always attaches the bundle.
		// Without extras, getExtras returns null and these reads throw.
		Bundle bundle = getIntent().getExtras();
		this.psname = bundle.getString("psname");
		this.openid = bundle.getString("openid");
		this.token = bundle.getString("token");
		this.expire = bundle.getString("expire");
		this.name = bundle.getString("name");
		this.sex = bundle.getString("sex");

		((EditText) findViewById(R.id.name)).setText(this.name);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			String name = ((EditText) findViewById(R.id.name)).getText()
					.toString().trim();
			String mail = ((EditText) findViewById(R.id.mail)).getText()
					.toString().trim();
			String pass = ((EditText) findViewById(R.id.pass)).getText()
					.toString().trim();

			// Inputs are sent as typed after trimming, with no emptiness checks; the server's
			// Status decides the outcome.
			final Map<String, Object> params = Util.getMobile();
			params.put("name", name);
			params.put("mail", mail);
			params.put("pass", pass);
			params.put("psname", this.psname);
			params.put("openid", this.openid);
			params.put("token", this.token);
			params.put("expire", this.expire);
			params.put("sex", this.sex);

			new Thread(new Runnable() {
				public void run() {
					final JSONObject json = new HttpClient().getJSON(Util.reg_url, params);
					runOnUiThread(new Runnable() {
						public void run() {
							if (json == null) {
								Dialog.messageBox(LoginBind.this, "提交注册数据失败");
								return;
							}

							try {
								// Both Status and Info must be present. If either is missing, even
								// a successful reply shows the data format error.
								String status = json.getString("Status");
								String message = json.getString("Info");
								if (status.equals("Ok")) {
									Dialog.messageBox(LoginBind.this, "账号绑定成功");
									// The uid returned by the server, not a local value, links the
									// third-party passport to the new account.
									Util.updatePassport(json.getInt("uid"), LoginBind.this.psname,
											LoginBind.this.openid, LoginBind.this.token, LoginBind.this.expire);
									Util.saveUserInfo(json);
									// LoginBind.super reaches Activity's onBackPressed from the
									// inner Runnable before finish closes the screen.
									LoginBind.super.onBackPressed();
									finish();
								} else {
									Dialog.messageBox(LoginBind.this, "账号绑定失败：".concat(message));
								}
							} catch (JSONException e) {
								Dialog.messageBox(LoginBind.this, "服务器返回的数据格式不正确");
							}
						}
					});
				}
			}).start();

			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics are recorded just as in Login, with onResume and onPause paired.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
