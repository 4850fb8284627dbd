/*
 * Static helpers for short feedback: vertically centred toasts, a non-cancelable notice dialog,
 * and a prompt that opens a download address when voice search is unsupported.
 */
package nortetia.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

public class Dialog {
	public static void messageBox(Context cnt, String txt) {		
		Toast dlg = Toast.makeText(cnt, txt, Toast.LENGTH_SHORT);
		dlg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		dlg.show();
	}
	
	/**
	 * time is passed to Toast.makeText as the duration, which takes Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void messageBox(Context cnt, String txt, int time) {		
		Toast dlg = Toast.makeText(cnt, txt, time);
		dlg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		dlg.show();
	}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it. It is not cancelable, and its OK
	 * button only closes it.
	 */
	public static AlertDialog dlgShowMessage(Context cnt, String txt) {
		AlertDialog dlg = new AlertDialog.Builder(cnt)
		 .setIcon(android.R.drawable.ic_dialog_alert)
		 .setTitle("温馨提示")
		 .setMessage(txt)
		 .setPositiveButton("确定", null)
		 .setCancelable(false).show();
		return dlg;
	}
	
	/**
	 * On confirm, url is opened with ACTION_VIEW, so the system chooses the app that handles it.
	 * Cancel just closes the dialog.
	 */
	public static void downVoiceSearch(final Context cnt, final String url) {
		new AlertDialog.Builder(cnt)
		 .setIcon(android.R.drawable.ic_dialog_alert)
		 .setTitle("语音识别")
		 .setMessage("您的手机暂不支持语音搜索功能，点击确定下载安装最新的Google语音搜索软件。")
		 .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				cnt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));							}
		}).setNegativeButton("取消", null).setCancelable(false).show();
	}
}
