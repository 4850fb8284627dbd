// Stand-in for the Tencent QQ Open SDK: no network for an API call.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	public NetworkUnavailableException(String message) {
		super(message);
	}
}
