// Stand-in for the Sina Weibo Android SDK: user lookups answer the local test account.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import sdkstub.TestAccount;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken token) {
		super(token);
	}

	/** Replies {"id", "name", "gender"} of the test account, whatever uid is asked. */
	public void show(long uid, RequestListener listener) {
		reply(listener, TestAccount.json("id", Long.parseLong(TestAccount.id()),
				"name", TestAccount.name(), "gender", TestAccount.gender()));
	}
}
