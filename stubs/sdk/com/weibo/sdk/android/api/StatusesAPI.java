// Stand-in for the Sina Weibo Android SDK: posting a status with a picture always succeeds.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import sdkstub.TestAccount;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken token) {
		super(token);
	}

	/** Replies the new status: {"id", "text"}; the picture file is not read. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		reply(listener, TestAccount.json("id", System.currentTimeMillis(), "text", content));
	}
}
