// Stand-in for the WeChat Open SDK: a message to share.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public Object mediaObject;
	public String description;
}
