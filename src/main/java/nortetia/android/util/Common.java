package nortetia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class Common {
	/** Whether the active network is connected. */
	public static boolean readNetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The external storage root, without a trailing slash. */
	public static String getSDK() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
