// Stand-in for the Sina Weibo Android SDK: authorisation always succeeds for the local test account.
package com.weibo.sdk.android;

import android.app.Activity;
import android.os.Bundle;

import sdkstub.TestAccount;

public class Weibo {
	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}

	/** Later, on the main thread: onComplete with uid, a fresh access_token and expires_in (int). */
	public void authorize(Activity activity, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", TestAccount.id());
		values.putString("access_token", TestAccount.newToken());
		values.putInt("expires_in", TestAccount.EXPIRES_IN);
		TestAccount.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
