package belvitec.mobile.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Receives pushed private messages (String extra "msg": JSON {fuid, ruid, content, username, time})
 * and hands them, as arg1 20, to the chat screen in front, if any.
 */
public class MReceiver extends BroadcastReceiver {
	/** Set by the visible chat screen (member.SiXin), null otherwise. */
	public static Handler myHandler;

	@Override
	public void onReceive(Context context, Intent intent) {
		Handler handler = myHandler;
		if (handler != null) {
			Message msg = new Message();
			msg.arg1 = 20;
			msg.obj = intent.getStringExtra("msg");
			handler.sendMessage(msg);
		}
	}
}
