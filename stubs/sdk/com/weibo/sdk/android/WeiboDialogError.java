// Stand-in for the Sina Weibo Android SDK: error from the authorisation dialog.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	public WeiboDialogError(String message) {
		super(message);
	}
}
