// Stand-in for the Tencent QQ Open SDK: error from the sign-in screen.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
