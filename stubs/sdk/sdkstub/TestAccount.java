// Stand-in helper shared by the Weibo and QQ SDK stand-ins: the one local test account and main-thread delivery.
package sdkstub;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class TestAccount {
	/** Lifetime of a token, in seconds. */
	public static final int EXPIRES_IN = 7776000;

	public static String id() {
		return System.getProperty("stub.account.id", "10001");
	}

	public static String name() {
		return System.getProperty("stub.account.name", "测试用户");
	}

	public static String gender() {
		return System.getProperty("stub.account.gender", "m");
	}

	/** A fresh random access token. */
	public static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Runs r on the main thread, after the caller returns. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** A JSON object from alternating keys and values. */
	public static JSONObject json(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(map);
	}
}
