// Stand-in for the Tencent QQ Open SDK: receiver of the sign-in result.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject values);

	void onError(UiError e);

	void onCancel();
}
