// Stand-in for the Tencent QQ Open SDK: an HTTP status error from an API call.
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
