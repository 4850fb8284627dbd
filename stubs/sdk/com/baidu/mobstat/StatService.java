// Stand-in for the Baidu Mobile Statistics SDK: page visits are not recorded.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
