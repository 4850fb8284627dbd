// Stand-in for the Sina Weibo Android SDK: base of the API classes; replies come on the main thread.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import sdkstub.TestAccount;

public abstract class WeiboAPI {
	protected WeiboAPI(Oauth2AccessToken token) {
	}

	/** Calls listener.onComplete(reply as text) on the main thread, after the caller returns. */
	protected void reply(final RequestListener listener, final JSONObject reply) {
		TestAccount.post(new Runnable() {
			public void run() {
				listener.onComplete(reply.toString());
			}
		});
	}
}
