/*
 * Shows and toggles the current user's links to a Sina Weibo account and a QQ account. When the
 * activity instance is built, the bind map is loaded from the local sc_passport table, keyed by
 * provider name ("weibo" or "qq"), and onCreate picks icon images from which keys are present.
 * Tapping a provider's switch either starts that SDK's authorization, whose listener fills the
 * map, or asks for confirmation, then ends the session and removes the entry. Every change goes
 * through updatePassport, which posts the values to the server on a worker thread and then stores
 * them locally; unbinding sends empty strings.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 账户绑定
 */
public class Bind extends Activity implements View.OnClickListener {

	/**
	 * Created afresh on each QQ tap and kept in a field so onActivityResult can forward the login
	 * result to it; it stays null until the first QQ tap.
	 */
	private Tencent mTencent;// QQ登录对象
	/**
	 * Filled by a field initializer, so the database is read while the instance is built, before
	 * onCreate, and Util.dbfile and Util.Uid must already be set. Each inner map holds psuid,
	 * access_token and expired, an absolute time in epoch milliseconds written as a decimal
	 * string. While the screen is open this map, not the database, decides which branch each
	 * switch takes.
	 */
	private Map<String, Map<String, String>> bind = getBind();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws; setFeatureInt
		// for the custom title must come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.user_bind);

		// 使用自定义标题栏
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_city);
		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Icons are set from the map only here; later bind and unbind handlers change them
		// directly.
		if (bind.containsKey("weibo")) {// 已经授权过
			((ImageView) findViewById(R.id.ico_sina_i))
					.setImageResource(R.drawable.ico_sina03);
			((ImageView) findViewById(R.id.ico_sina_bt))
					.setImageResource(R.drawable.ico_on);
		} else {
			((ImageView) findViewById(R.id.ico_sina_i))
					.setImageResource(R.drawable.ico_sina04);
			((ImageView) findViewById(R.id.ico_sina_bt))
					.setImageResource(R.drawable.ico_off);
		}

		if (bind.containsKey("qq")) {// 已经授权过
			((ImageView) findViewById(R.id.ico_qq_i))
					.setImageResource(R.drawable.ico_qzone04);
			((ImageView) findViewById(R.id.ico_qq_bt))
					.setImageResource(R.drawable.ico_on);
			((ImageView) findViewById(R.id.ico_txun_i))
					.setImageResource(R.drawable.ico_txun02);
		} else {
			((ImageView) findViewById(R.id.ico_qq_i))
					.setImageResource(R.drawable.ico_qzone03);
			((ImageView) findViewById(R.id.ico_qq_bt))
					.setImageResource(R.drawable.ico_off);
			((ImageView) findViewById(R.id.ico_txun_i))
					.setImageResource(R.drawable.ico_txun01);
		}

		((TextView) findViewById(R.id.menu_text)).setText("账号绑定");

		this.findViewById(R.id.menu_back).setOnClickListener(this);// 返回按钮
		this.findViewById(R.id.ico_sina_bt).setOnClickListener(this);// 新浪
		this.findViewById(R.id.ico_qq_bt).setOnClickListener(this);// QQ
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.menu_back:// 返回按钮
			super.onBackPressed();
			this.finish();
			break;
		case R.id.ico_sina_bt: {// 新浪微博
			// 初始化
			Weibo weibo = Weibo.getInstance(Util.weibo_appkey,
					"http://www.foodguide.example/");

			if (this.bind.containsKey("weibo")) {// 已经授权过

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("操作提示")
						.setMessage("是否确定要取消与新浪微博账号的绑定")
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Rebuilds a token from the two stored strings so the SDK
										// can end the session on the server.
										Oauth2AccessToken token = new Oauth2AccessToken(
												bind.get("weibo").get(
														"access_token"), bind
														.get("weibo").get(
																"expired"));
										AccountAPI weiboapi = new AccountAPI(
												token);
										// The listener only logs the outcome; the local unbind
										// below goes ahead without waiting for it or checking it.
										weiboapi.endSession(new sinaRequestListener());// 结束会话

										((ImageView) findViewById(R.id.ico_sina_i))
												.setImageResource(R.drawable.ico_sina04);
										((ImageView) findViewById(R.id.ico_sina_bt))
												.setImageResource(R.drawable.ico_off);
										bind.remove("weibo");

										// Empty psuid, token and expiry clear the Weibo binding
										// both on the server and in the local table.
										updatePassport("weibo", "", "", "");
									}
								}).setNegativeButton("关闭", null).show();
			} else {
				// 开始授权
				weibo.authorize(this, new sinaWeiboAuthListener());
			}

		}
			break;
		case R.id.ico_qq_bt: {
			// QQ登录
			mTencent = Tencent.createInstance(Util.qq_appid,
					getApplicationContext());

			if (this.bind.containsKey("qq")) {// 已经授权过

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("操作提示")
						.setMessage("是否确定要取消QQ账号的绑定")
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										mTencent.setOpenId(bind.get("qq").get(
												"psuid"));
										// Turns the stored absolute expiry back into remaining
										// seconds. For example, expired = now + 7,776,000,000
										// gives "7776000". A token that has already lapsed gives a
										// negative count, and a non-numeric stored value makes
										// Long.parseLong throw NumberFormatException.
										mTencent.setAccessToken(bind.get("qq")
												.get("access_token"), Long
												.toString((Long.parseLong(bind
														.get("qq").get(
																"expired")) - System
														.currentTimeMillis()) / 1000));

										mTencent.logout(Bind.this);

										((ImageView) findViewById(R.id.ico_qq_i))
												.setImageResource(R.drawable.ico_qzone03);
										((ImageView) findViewById(R.id.ico_qq_bt))
												.setImageResource(R.drawable.ico_off);
										((ImageView) findViewById(R.id.ico_txun_i))
												.setImageResource(R.drawable.ico_txun01);
										bind.remove("qq");

										updatePassport("qq", "", "", "");
									}
								}).setNegativeButton("关闭", null).show();
			} else {
				// The result comes back through onActivityResult, which hands it to the SDK, which
				// then calls QQBaseUiListener.
				mTencent.login(
						this,
						"get_user_info,get_simple_userinfo,get_user_profile,add_share,add_one_blog,add_t,add_pic_t",
						new QQBaseUiListener());
			}

		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding the QQ login listener is never called. It is skipped until a QQ
		// tap has created the instance.
		if (mTencent != null)
			mTencent.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the StatService page session, which onPause closes.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 获取授权数据库信息
	 */
	private Map<String, Map<String, String>> getBind() {

		Map<String, Map<String, String>> list = new HashMap<String, Map<String, String>>();

		Sqlite3 db = new Sqlite3(Util.dbfile);
		// Util.Uid is formatted with %d, so it must be an integral type. If two rows share a
		// psname, the later row overwrites the earlier one in the map. A null or closed cursor
		// yields an empty map.
		String sql = String
				.format(Locale.CHINA,
						"select psname,psuid,access_token,expired from sc_passport where uid=%d",
						Util.Uid);

		Cursor cur = db.query(sql);
		if (cur != null && !cur.isClosed()) {
			String key = "";
			Map<String, String> map;
			while (cur.moveToNext()) {
				map = new HashMap<String, String>();
				map.put("psuid", cur.getString(1));
				map.put("access_token", cur.getString(2));
				map.put("expired", cur.getString(3));

				key = cur.getString(0);
				list.put(key, map);
			}
			cur.close();
		}
		db.close();
		return list;
	}

	private void updatePassport(final String psname, final String psuid, final String token,
			final String expires) {
		// arg1 and arg2 carry the provider's user id and access token; empty strings mean
		// unbinding.
		final Map<String, Object> params = Util.getMobile();
		params.put("uid", Util.Uid);
		params.put("psname", psname);
		params.put("arg1", psuid);
		params.put("arg2", token);
		params.put("expires", expires);

		// The request runs off the UI thread. Its response is only logged, and the local table is
		// updated whatever came back, including a null response, which logs as "null".
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String html = new HttpClient().getHtml(
						"http://www.foodguide.example/app/mobile.php?act=updateUserPassPort",
						"utf-8", params);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(Util.tag, String.valueOf(html));
						// Runs on the UI thread after the request returns, so the local row
						// changes only after the server call finishes.
						Util.updatePassport(Util.Uid, psname, psuid, token, expires);
					}
				});
			}
		}).start();
	}

	private class QQBaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject values) {

			Log.i(Util.tag, "onComplete");
			doComplete(values);
		}

		protected void doComplete(JSONObject values) {

			String token;
			String expire;

			try {
				// ret 0 is success; any other code is shown to the user, and nothing is stored.
				int ret = values.getInt("ret");
				if (ret == 0) {
					token = values.getString("access_token");
					// Converts expires_in seconds into an absolute time in milliseconds. The 1000L
					// keeps the product in long arithmetic; for example, 7776000 × 1000 =
					// 7,776,000,000 would overflow an int.
					expire = String.format(Locale.CHINA, "%d", System
							.currentTimeMillis()
							+ values.getInt("expires_in") * 1000L);
					String openid = values.getString("openid");

					Map<String, String> map = new HashMap<String, String>();
					map.put("psuid", openid);
					map.put("access_token", token);
					map.put("expired", expire);

					bind.put("qq", map);

					updatePassport("qq", openid, token, expire);

					((ImageView) findViewById(R.id.ico_qq_i))
							.setImageResource(R.drawable.ico_qzone04);
					((ImageView) findViewById(R.id.ico_qq_bt))
							.setImageResource(R.drawable.ico_on);
					((ImageView) findViewById(R.id.ico_txun_i))
							.setImageResource(R.drawable.ico_txun02);
				} else {
					Dialog.messageBox(Bind.this, String.format(Locale.CHINA,
							"验证失败,返回码:%d", ret));
				}
			} catch (JSONException e) {
				// A missing key or a non-numeric field is only logged; the map, the server and the
				// icons stay unchanged.
				Log.i(Util.tag, e.getMessage());
			}
		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {
			Log.e(Util.tag, "onCancel");
		}
	}

	private class sinaWeiboAuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {

			Log.i(Util.tag, "onComplete");

			String puid = values.getString("uid");
			String token = values.getString("access_token");
			// Same seconds-to-absolute-milliseconds conversion as the QQ path, so both providers
			// store expiry in one format.
			String expires = String.format(Locale.CHINA, "%d",
					new Date().getTime() + values.getInt("expires_in") * 1000L);

			Map<String, String> map = new HashMap<String, String>();
			map.put("psuid", puid);
			map.put("access_token", token);
			map.put("expired", expires);

			bind.put("weibo", map);

			updatePassport("weibo", puid, token, expires);

			((ImageView) findViewById(R.id.ico_sina_i))
					.setImageResource(R.drawable.ico_sina03);
			((ImageView) findViewById(R.id.ico_sina_bt))
					.setImageResource(R.drawable.ico_on);
		}

		@Override
		public void onError(WeiboDialogError e) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onCancel() {
			Log.e(Util.tag, "onCancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(Util.tag, e.getMessage());
		}
	}

	/**
	 * Receives the endSession result, which is only logged.
	 */
	private class sinaRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			Log.i(Util.tag, response);
		}

		@Override
		public void onError(WeiboException e) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(Util.tag, e.getMessage());
		}
	}
}
