/*
 * Activity for member sign-in, offering password login plus QQ and Sina Weibo login through their
 * SDKs. Password login posts the trimmed name and pass on a worker thread and shows the result on
 * the UI thread. Each third-party flow looks up the linked site account with
 * Util.getUserByPassport. A linked account (uid not 0) is saved and the screen closes. An unlinked
 * one has its nickname and gender fetched, and the results are posted to myHandler with arg1 1,
 * which opens LoginBind. Failures reach myHandler as arg1 2 with the text to show.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class Login extends Activity implements View.OnClickListener,Handler.Callback {
	/**
	 * The Handler is built with this activity as its Callback while the activity is constructed on
	 * the main thread. Messages sent from SDK callbacks are therefore handled by handleMessage on
	 * the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	/**
	 * Assigned only in the qq branch of onClick; onActivityResult relies on that branch having run
	 * first.
	 */
	private Tencent mTencent;
	private Weibo weibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws. setFeatureInt
		// then installs the custom title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The title bar's share button is reused as the register button, which opens Reg and
		// finishes this screen.
		TextView tv = (TextView) findViewById(R.id.menu_share);
			tv.setBackgroundResource(R.drawable.menu_bt_bg);
			tv.setText("注册");
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(this.getResources().getColor(R.color.white));
			tv.setTextSize(15);
			tv.setOnClickListener(this);
		((TextView) findViewById(R.id.menu_title)).setText("会员登录");

		this.findViewById(R.id.menu_back).setOnClickListener(this);

		this.findViewById(R.id.submit).setOnClickListener(this);
		this.findViewById(R.id.sina).setOnClickListener(this);
		this.findViewById(R.id.qq).setOnClickListener(this);
		this.findViewById(R.id.taobao).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands every activity result to the Tencent SDK so its login flow can deliver the outcome
		// to the IUiListener passed to login.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * arg1 1 carries a Bundle that is forwarded to LoginBind, arg1 2 carries text shown in a
	 * dialog, and other values are ignored. Returning false lets the Handler run its own
	 * handleMessage as well.
	 */
	public boolean handleMessage(android.os.Message msg) {
		switch (msg.arg1) {
		case 1:// 获取登录信息成功
			Intent intent = new Intent(this, LoginBind.class);
			// The bundle holds the keys psname, openid, token, expire, name and sex, which
			// LoginBind.onCreate reads.
			intent.putExtras((Bundle)msg.obj);
			this.startActivity(intent);
			finish();
			break;
		case 2:// 错误消息
			Dialog.messageBox(this, msg.obj.toString());
			break;
		}
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			this.startActivity(new Intent(this, Reg.class));
			finish();
			break;
		case R.id.submit:
			// Each network action repeats this connectivity check and stops with a dialog before
			// any request is made.
			if (!Common.readNetWorkState(this)) {
				Dialog.messageBox(this, "当前网络不可用");
				break;
			}

			// Both inputs are trimmed, so a field holding only spaces counts as empty and is
			// rejected below.
			String name = ((EditText) (findViewById(R.id.name))).getText()
					.toString().trim();
			String pass = ((EditText) (findViewById(R.id.pass))).getText()
					.toString().trim();

			if (name.equals("")) {
				Dialog.messageBox(this, "请输入您的登录名");
				break;
			} else if (pass.equals("")) {
				Dialog.messageBox(this, "请输入您的登录密码");
				break;
			}

			// Util.getMobile supplies the base request map, and the credentials are added to it.
			final Map<String, Object> params = Util.getMobile();
			params.put("name", name);
			params.put("pass", pass);

			// The request runs off the UI thread. The dialog and finish calls are posted back
			// through runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final JSONObject json = (new HttpClient()).getJSON(Util.LoginUrl, params);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null result from getJSON is the only case reported as a failed
							// submission.
							if (json == null) {
								Dialog.messageBox(Login.this, "提交登录数据失败");
								return;
							}
							try {
								// Only Status "Ok" counts as success, and it stores uid in
								// Util.Uid. Any other status shows the server's Info text, and a
								// malformed reply is only logged.
								if (json.getString("Status").equals("Ok")) {// 登录成功
									Util.Uid = json.getInt("uid");
									// Login.super reaches Activity's own onBackPressed from inside
									// the anonymous Runnable.
									Login.super.onBackPressed();
									finish();
								} else {
									Dialog.messageBox(Login.this, json.getString("Info"));
								}
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
					});
				}
			}).start();
			break;
		case R.id.sina:
			if (!Common.readNetWorkState(this)) {
				Dialog.messageBox(this, "当前网络不可用");
				break;
			}

			// A Weibo instance is created on every tap from the app key and redirect address. The
			// authorize result goes to sinaWeiboAuthListener.
			this.weibo = Weibo.getInstance(Util.weibo_appkey,"http://www.shop.example/");
			weibo.authorize(this, new sinaWeiboAuthListener());
			break;
		case R.id.qq:
			if (!Common.readNetWorkState(this)) {
				Dialog.messageBox(this, "当前网络不可用");
				break;
			}

			// A fresh Tencent instance is kept in the field so that onActivityResult forwards to
			// the same object that started the login.
			mTencent = Tencent.createInstance(Util.qq_appid,
					this.getApplicationContext());
			// Only doComplete is overridden, so errors and cancels fall back to QQBaseUiListener's
			// handling.
			IUiListener listener = new QQBaseUiListener() {
				@Override
				protected void doComplete(JSONObject json) {
					try {
						// ret 0 means the authorization succeeded. Any other value is shown to the
						// user as an error code.
						int ret = json.getInt("ret");
						if (ret == 0) {// 验证成功
							String token = json.getString("access_token");// token
							// The token's lifetime is stored as an absolute time in epoch
							// milliseconds. The 1000L makes the product a long: for example,
							// expires_in 7776000 adds 7,776,000,000 ms, which would overflow an
							// int.
							String expire = String.format(Locale.CHINA, "%d",
									System.currentTimeMillis()
											+ json.getInt("expires_in") * 1000L);// 过期日期
							String openid = json.getString("openid");// openid

							// This lookup is given the raw expires_in string, while the absolute
							// expire is what is kept for binding.
							JSONObject userByPassport = Util.getUserByPassport(
									"qq", openid, token,
									json.getString("expires_in"));

							if (userByPassport == null) {
								Message msg = new Message();
								msg.arg1 = 2;
								msg.obj = "获取用户账号信息失败";
								myHandler.sendMessage(msg);
							} else {// 获取用户信息成功
								final int uid = userByPassport.getInt("uid");
								// uid 0 means no site account is linked yet. The simple user info
								// request fetches nickname and gender, and QQBaseApiListener turns
								// them into an arg1 1 message.
								if (uid == 0) {// 未绑定
									Bundle bundle = new Bundle();
									bundle.putString("openid", openid);
									bundle.putString("access_token", token);
									mTencent
											.requestAsync(
													"user/get_simple_userinfo",
													bundle,
													"POST",
													new QQBaseApiListener(
															openid, token,
															expire), null);
								} else {// 已经绑定
									// For a linked account, the stored passport is refreshed and
									// the user info saved before the screen closes.
									Util.updatePassport(uid, "qq", openid,
											token, expire);
									Util.saveUserInfo(userByPassport);
									onBackPressed();
									finish();
								}
							}
						} else {// 验证失败
							Message msg = new Message();
							msg.arg1 = 2;
							msg.obj = String.format(Locale.CHINA, "验证失败,错误码:%d", ret);
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Log.i(Util.tag, e.getMessage());
					}
				}
			};

			// The scope is a comma-separated list of requested QQ permissions.
			mTencent
					.login(
							this,
							"get_user_info,get_simple_userinfo,get_user_profile,add_share,add_one_blog,add_t,add_pic_t",
							listener);
			break;
		case R.id.taobao:
			if (!Common.readNetWorkState(this)) {
				Dialog.messageBox(this, "当前网络不可用");
				break;
			}
			break;
		}
	}

	/**
	 * Carries the openid, token and expire captured when the request was made, so the bind bundle
	 * uses the same credentials as the lookup.
	 */
	private class QQBaseApiListener implements IRequestListener {
		private String openid;
		private String token;
		private String expire;

		public QQBaseApiListener(String openid, String token, String expire) {
			this.openid = openid;
			this.token = token;
			this.expire = expire;
		}

		/**
		 * The response must contain nickname and gender. If either is missing, the JSONException
		 * message is sent as an arg1 2 error.
		 */
		public void onComplete(JSONObject response, Object state) {
			try {
				Log.i(Util.tag, response.toString());
				String nickname = response.getString("nickname");
				String gender = response.getString("gender");

				Bundle bundle = new Bundle();
				bundle.putString("psname", "qq");
				bundle.putString("openid", this.openid);
				bundle.putString("token", this.token);
				bundle.putString("expire", this.expire);
				bundle.putString("name", nickname);
				bundle.putString("sex", gender);

				Message msg = new Message();
				msg.arg1 = 1;
				msg.obj = bundle;
				myHandler.sendMessage(msg);
			} catch (JSONException e) {
				Log.e(Util.tag, e.getMessage());
				Message msg = new Message();
				msg.arg1 = 2;
				msg.obj = e.getMessage();
				myHandler.sendMessage(msg);
			}
		}

		/**
		 * This and the other failure callbacks below only log, so the user sees no dialog for
		 * them.
		 */
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onHttpStatusException(HttpStatusException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onIOException(IOException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onJSONException(JSONException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		public void onUnknowException(Exception e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}
	}

	/**
	 * onComplete delegates to doComplete, which does nothing unless overridden. onError posts
	 * errorMessage as arg1 2, and onCancel only logs.
	 */
	private class QQBaseUiListener implements IUiListener {
		public void onComplete(JSONObject json) {
			doComplete(json);
		}

		protected void doComplete(JSONObject values) {
		}

		public void onError(UiError e) {
			Log.e(Util.tag, "code:" + e.errorCode + ", msg:" + e.errorMessage
					+ ", detail:" + e.errorDetail);
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = e.errorMessage;
			myHandler.sendMessage(msg);
		}

		public void onCancel() {
			Log.e(Util.tag, "onCancel");
		}
	}

	/**
	 * Cancelling Weibo authorization is ignored, leaving the user on this screen.
	 */
	private class sinaWeiboAuthListener implements WeiboAuthListener {
		public void onCancel() {

		}

		public void onComplete(Bundle values) {
			String puid = values.getString("uid");
			String token = values.getString("access_token");
			// The expiry is computed the same way as QQ's, as current epoch milliseconds plus
			// expires_in times 1000. Unlike the QQ path, this absolute value is also what
			// getUserByPassport receives.
			String expires = String.format(Locale.CHINA, "%d",
					values.getInt("expires_in") * 1000L + (new Date()).getTime());

			JSONObject json = Util.getUserByPassport("weibo", puid, token,
					expires);
			Message msg = new Message();
			if (json == null) {
				msg.arg1 = 2;
				msg.obj = "获取用户账号信息失败";
				myHandler.sendMessage(msg);
			} else {
				try {
					int uid = json.getInt("uid");
					if (uid == 0) {// 未绑定
						Oauth2AccessToken atoken = new Oauth2AccessToken(token,
								expires);
						System.out.println(Long.parseLong(puid));
						UsersAPI userapi = new UsersAPI(atoken);
						// The numeric Weibo uid is used to fetch the profile, and the result goes
						// to sinaRequestListener.
						userapi.show(Long.parseLong(puid),
								new sinaRequestListener(puid, token, expires));
					} else {// 已经绑定
						Util.updatePassport(uid, "weibo", puid, token, expires);
						Util.saveUserInfo(json);
						onBackPressed();
						finish();
					}
				} catch (JSONException e) {
					msg.arg1 = 2;
					msg.obj = "获取新浪微博授权认证失败";
					myHandler.sendMessage(msg);
				}
			}
		}

		public void onError(WeiboDialogError e) {
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = "登录新浪微博失败：" + e.getMessage();
			myHandler.sendMessage(msg);
		}

		public void onWeiboException(WeiboException e) {
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = "登录新浪微博失败：" + e.getMessage();
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds the same bind bundle as QQBaseApiListener, but with psname "weibo" and the nickname
	 * taken from the "name" key.
	 */
	private class sinaRequestListener implements RequestListener {
		private String openid;
		private String token;
		private String expire;

		public sinaRequestListener(String openid, String token, String expire) {
			this.openid = openid;
			this.token = token;
			this.expire = expire;
		}

		public void onComplete(String response) {
			Message msg = new Message();

			try {
				// An unparsable response reaches the outer catch with a fixed message. Missing
				// name or gender reaches the inner catch, which sends the exception text instead.
				JSONObject json = new JSONObject(response);
				try {
					String nickname = json.getString("name");
					String gender = json.getString("gender");

					Bundle bundle = new Bundle();
					bundle.putString("psname", "weibo");
					bundle.putString("openid", this.openid);
					bundle.putString("token", this.token);
					bundle.putString("expire", this.expire);
					bundle.putString("name", nickname);
					bundle.putString("sex", gender);

					msg.arg1 = 1;
					msg.obj = bundle;
					myHandler.sendMessage(msg);
				} catch (JSONException e) {
					msg.arg1 = 2;
					msg.obj = e.getMessage();
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				msg.arg1 = 2;
				msg.obj = "转换数据失败";
				myHandler.sendMessage(msg);
			}
		}

		public void onError(WeiboException e) {
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = "获取微博账号信息失败：" + e.getMessage();
			myHandler.sendMessage(msg);
		}

		public void onIOException(IOException e) {
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = "获取微博账号信息失败：" + e.getMessage();
			myHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause are paired so page statistics cover the time this
		// screen is in front.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
