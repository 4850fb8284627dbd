// Stand-in for the Sina Weibo Android SDK: ending a session always succeeds.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import sdkstub.TestAccount;

public class AccountAPI extends WeiboAPI {
	public AccountAPI(Oauth2AccessToken token) {
		super(token);
	}

	public void endSession(RequestListener listener) {
		reply(listener, TestAccount.json("id", Long.parseLong(TestAccount.id()), "result", true));
	}
}
