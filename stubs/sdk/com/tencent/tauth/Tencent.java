// Stand-in for the Tencent QQ Open SDK: sign-in succeeds for the local test account and API calls report success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import sdkstub.TestAccount;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Later, on the main thread: onComplete with ret 0, openid, a fresh access_token and expires_in. */
	public void login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject values = TestAccount.json("ret", 0, "openid", TestAccount.id(),
				"access_token", TestAccount.newToken(), "expires_in", TestAccount.EXPIRES_IN);
		TestAccount.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
	}

	public void setOpenId(String openId) {
	}

	public void setAccessToken(String token, String expiresIn) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Later, on the main thread: onComplete with {"ret":0,"msg":"ok"}; "user/..." paths also
	 * carry the test account's nickname and gender.
	 */
	public void requestAsync(String graphPath, Bundle params, String method, final IRequestListener listener,
			final Object state) {
		final JSONObject reply = graphPath.startsWith("user/")
				? TestAccount.json("ret", 0, "msg", "ok", "nickname", TestAccount.name(), "gender", TestAccount.gender())
				: TestAccount.json("ret", 0, "msg", "ok");
		TestAccount.post(new Runnable() {
			public void run() {
				listener.onComplete(reply, state);
			}
		});
	}
}
