/*
 * Lets the user share content through one of several platforms chosen from a dimmed dialog. show()
 * stores the Context and the caller's Bundle in fields and lists the platforms. A row pick reads
 * its "val" id and closes the dialog; for ids 1 to 4 it then posts the Bundle's content through
 * the Tencent open API, the Weibo statuses API or the WeChat SDK. The QQ and Weibo branches need a
 * stored passport from Util.getPassport, while WeChat needs none. Tencent replies are shown as
 * message boxes, whereas Weibo results and Tencent transport errors only go to the log.
 */
package belvitec.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.util.Location;

public class Share implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Context context;
	private Dialog dlg;
	/**
	 * These rows come from Util.getSharePlatform. Each row needs "name" for display and "val"
	 * holding the platform id parsed in onItemClick.
	 */
	private List<Map<String, String>> list;
	/**
	 * This is the caller's own Bundle; the QQ branches add keys to it directly, so the caller's
	 * object is changed.
	 */
	private Bundle bundle;

	/**
	 * show() must run before either click callback, because both use dlg and onItemClick also uses
	 * context and bundle.
	 */
	public void show(Context context, Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
		list = Util.getSharePlatform();

		View layout = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.pop, null);
		layout.findViewById(R.id.pop_submit).setOnClickListener(this);
		ListView lv = (ListView) layout.findViewById(R.id.pop_listview);

		SimpleAdapter adp = new SimpleAdapter(context, list, R.layout.pop_item,
				new String[] { "name" }, new int[] { R.id.pop_item_txt });

		lv.setAdapter(adp);
		lv.setOnItemClickListener(this);

		dlg = new Dialog(context, R.style.dialog);
		dlg.setContentView(layout);

		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// dimAmount only takes effect with FLAG_DIM_BEHIND set; 0.6 darkens the screen behind the
		// dialog by 60 percent on a 0-to-1 scale.
		lp.dimAmount = 0.6f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(lp);

		dlg.show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) adapterView
				.getItemAtPosition(index);
		// "val" must parse as an integer. Ids outside 1 to 4 close the dialog and do nothing else.
		int pid = Integer.parseInt(map.get("val"));
		dlg.dismiss();

		// 创建分享内容

		switch (pid) {
		case 1: {
			Map<String, String> passport = Util.getPassport("qq");
			// The break inside this block leaves the switch, so no request is sent without a
			// passport.
			if (passport == null) {
				nortetia.android.ui.Dialog.messageBox(context, "还未绑定账号或者已过期，请重新授权");
				break;
			}
			Tencent mTencent = Tencent.createInstance(Util.qq_appid,
					context.getApplicationContext());
			mTencent.setOpenId(passport.get("psuid"));
			// Expiry is passed as the number of seconds left: the stored "expired" value minus the
			// current milliseconds, divided by 1000. For example, an expiry 1,000,000 ms after now
			// gives "1000".
			mTencent.setAccessToken(
					passport.get("access_token"),
					Long.toString((Long.parseLong(passport.get("expired"))
							- System.currentTimeMillis() / 1) / 1000));

			// These keys join the caller's share fields in the Bundle and together form the POST
			// parameters of share/add_share.
			bundle.putString("openid", passport.get("psuid"));
			bundle.putString("access_token", passport.get("access_token"));
			bundle.putString("site", "示例站点");
			bundle.putString("fromurl", "http://www.sample-site.example");
			mTencent.requestAsync("share/add_share", bundle, "POST",
					new QQBaseApiListener(), null);
		}
			break;
		case 2: {
			Map<String, String> passport = Util.getPassport("qq");
			if (passport == null) {
				nortetia.android.ui.Dialog.messageBox(context, "还未绑定账号或者已过期，请重新授权");
				break;
			}

			Tencent mTencent = Tencent.createInstance(Util.qq_appid,
					context.getApplicationContext());
			mTencent.setOpenId(passport.get("psuid"));
			mTencent.setAccessToken(
					passport.get("access_token"),
					Long.toString((Long.parseLong(passport.get("expired"))
							- System.currentTimeMillis() / 1) / 1000));
			bundle.putString("openid", passport.get("psuid"));
			bundle.putString("access_token", passport.get("access_token"));
			// The credential setup is the same as in case 1, but the Bundle is posted to
			// t/add_pic_t and this branch adds no site fields.
			mTencent.requestAsync("t/add_pic_t", bundle, "POST",new QQBaseApiListener(), null);// 带图片
		}
			break;
		case 3: {

			Map<String, String> passport = Util.getPassport("weibo");
			if (passport == null) {
				nortetia.android.ui.Dialog.messageBox(context, "还未绑定账号或者已过期，请重新授权");
				break;
			}

			// The device location is read before the upload, and its first and second values are
			// passed as strings in that order.
			double[] local = Location.getBaiDuLocation(context);
			Oauth2AccessToken token = new Oauth2AccessToken(passport.get("access_token"),passport.get("expired"));
			StatusesAPI weibo = new  StatusesAPI(token);
			
			String content=bundle.getString("content");
			// Content longer than 140 characters is cut to its first 140; a 150-character text
			// keeps indexes 0 to 139.
			if(content.length()>140){
			content=content.substring(0, 140);	
			}
			
        	// The Bundle's "file" value is passed as the upload's file argument, and the outcome
        	// is only logged by sinaRequestListener.
        	weibo.upload(
        			content,
        			bundle.getString("file"), Double.toString(local[0]),
					Double.toString(local[1]), new sinaRequestListener());
		}
			break;
		case 4:

			// The WeChat branch reads no passport; the app registers with the key before sending.
			IWXAPI weixin = WXAPIFactory.createWXAPI(context,
					Util.weixin_appkey, true);
			weixin.registerApp(Util.weixin_appkey);

			WXTextObject textObj = new WXTextObject();
			textObj.text = bundle.getString("content");

			// 用WXTextObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = bundle.getString("content");

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the transaction id, so sends made in
			// different milliseconds get distinct ids.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;

			// 调用api接口发送数据到微信
			weixin.sendReq(req);

			break;
		}

	}

	@Override
	public void onClick(View view) {
		// The submit button only closes the dialog; nothing is shared.
		dlg.dismiss();
	}

	/**
	 * A share succeeds when the JSON reply has ret 0. Any other value logs the reply and shows its
	 * "msg" text. A reply that lacks these keys throws JSONException, which is only logged.
	 */
	private class QQBaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject response, Object state) {
			try {
				if (response.getInt("ret") == 0) {

					nortetia.android.ui.Dialog.messageBox(context, "分享成功");

				} else {
					Log.e(Util.tag, response.toString());
					nortetia.android.ui.Dialog.messageBox(context,
							"分享失败：" + response.getString("msg"));
				}
			} catch (JSONException e) {
				Log.e(Util.tag, e.getMessage());
			}
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			Log.e(Util.tag, e.getMessage());
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			Log.e(Util.tag, e.getMessage());
		}
	}
	



	/**
	 * This listener logs the Weibo reply at info level and logs errors at error level; nothing is
	 * shown to the user.
	 */
	private class sinaRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            Log.i(Util.tag,response);
        }

        @Override
        public void onIOException(IOException e) {
        	  Log.e(Util.tag,e.getMessage());
        }

        @Override
        public void onError(WeiboException e) {
        	 Log.e(Util.tag,e.getMessage());
        }

    }

}
