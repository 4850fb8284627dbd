// Stand-in for the Sina Weibo Android SDK: an access token (the stand-in APIs do not check it).
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	public Oauth2AccessToken(String token, String expires) {
	}
}
