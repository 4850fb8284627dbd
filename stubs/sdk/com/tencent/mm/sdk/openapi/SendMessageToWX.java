// Stand-in for the WeChat Open SDK: the "send a message to WeChat" request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		public WXMediaMessage message;
	}
}
