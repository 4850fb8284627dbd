// Stand-in for the Sina Weibo Android SDK: error from a Weibo call.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
