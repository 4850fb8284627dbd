/*
 * Checks for a newer app build and asks the user in a dedicated Activity before downloading and
 * installing it. An instance made with a URL constructor acts as the Runnable. Its run fetches a
 * JSON array, reads the first entry and, if that versionCode is newer, posts message 1. The
 * handler then starts a new AutoUpdateDialog activity, passing the update details and resource IDs
 * as extras. That activity instance, created through the no-argument constructor, shows the prompt
 * in onCreate and starts the notification and downFile in onClick. The download thread reports
 * through that activity's handler: 3 updates progress, and 2 checks package and signature before
 * opening the installer.
 */
package nortetia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.R;

/**
 * 自动更新类
 */
public class AutoUpdateDialog extends Activity implements Runnable, android.content.DialogInterface.OnClickListener {
	/**
	 * Resource IDs for the progress notification. In the activity instance they come from the
	 * layout and pbar extras.
	 */
	private int layout=0, progressBar1=0;
	private Notification notification = null;
	private NotificationManager manager = null;
	private String notifi_tag="nortetia.android.down";
	private int notifi_id=0;
	/**
	 * Each instance builds its own handler on the thread that creates it. Case 1 runs on the
	 * checking instance and uses context, which only the URL constructors set. Cases 2 and 3 run
	 * on the activity instance that started the download.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {			
			Bundle bundle = msg.getData();			
			switch (msg.arg1) {
			case 1:
				// The prompt lives in an activity so any Context can trigger it. NEW_TASK is
				// needed when context is not an Activity.
				Intent i = new Intent(context, AutoUpdateDialog.class);							
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("info", bundle.getString("info"));
				i.putExtra("url", bundle.getString("url"));
				i.putExtra("size", bundle.getInt("size"));
				i.putExtra("layout", layout);
				i.putExtra("pbar", progressBar1);
				context.startActivity(i);
				break;
			case 2:
				if(manager!=null) {				
					manager.cancel(notifi_tag, notifi_id);							
				}
				String apk = bundle.getString("file");
				// Installation goes ahead only when the archive's package name and signatures
				// match this app. Otherwise the file stays on storage and the mismatch is logged.
				if (!isSignedAsInstalled(AutoUpdateDialog.this, apk)) {
					Log.e(notifi_tag, "升级包与当前程序的包名或签名不一致");
					break;
				}
	        	Intent intent = new Intent(Intent.ACTION_VIEW);  
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");  
	            startActivity(intent);
				break;
			case 3:
				if(notification!=null && manager!=null){
					notification.contentView.setProgressBar(progressBar1, bundle.getInt("total"), bundle.getInt("reads"), false);
					manager.notify(notifi_tag, notifi_id, notification);//显示通知
				}
				break;
			}
	    }
	};
	private String url;
	private Context context;
	
	/**
	 * Used by the system when the activity is launched. url and context stay null in that
	 * instance, so it cannot serve as the Runnable.
	 */
	public AutoUpdateDialog() {
		
	}
	
	/**
	 * 自动更新构造函数
	 * @param up_url 与服务器进行通信的URL地址
	 */
	public AutoUpdateDialog(Context context, String up_url) {		
		// Uses the library's own notification layout and progress bar.
		layout = R.layout.nortetia_notify_content;
		progressBar1 = R.id.nortetia_notify_Bar1;
		url = up_url;
		this.context=context;
	}
	
	/**
	 * 自动更新构造函数
	 * @param up_url 与服务器进行通信的URL地址
	 * @param view 提示下载信息的布局ID
	 * @param progressbar 进度条的资源ID
	 */
	public AutoUpdateDialog(Context context, String up_url, int view, int progressbar) {
		url = up_url;
		this.context=context;
		layout = view;
		progressBar1 = progressbar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Both IDs default to 0 when the activity is started without these extras.
			layout=getIntent().getIntExtra("layout", 0);
			progressBar1=getIntent().getIntExtra("pbar", 0);
			// The dialog is not cancelable, so it closes only through its two buttons, both of
			// which are handled by onClick.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("温馨提示")
			.setMessage(getIntent().getStringExtra("info"))
			.setPositiveButton("立即升级", this)
			.setNegativeButton("以后再说", this).setCancelable(false).show();
	}
	
	public void onClick(DialogInterface dialog, int which) {		
		// Only the positive button downloads; both buttons reach finish below.
		if (which==DialogInterface.BUTTON_POSITIVE) {			
			//下载最新的版本程序
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				nortetia.android.ui.Dialog.messageBox(this, "当前SD卡不可用，升级失败。");
			} else { 
				String url = getIntent().getStringExtra("url");
				// The file name is the URL's last path segment, and a URL without a slash becomes
				// the whole name.
				String file = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), url.substring(url.lastIndexOf("/")+1));
				
				int size = getIntent().getIntExtra("size", 0);
					// The notification is created whenever a download starts. Its progress maximum
					// is the size extra, or 0 when that extra is absent.
					notification = new Notification(android.R.drawable.stat_sys_download, "正在下载升级包", System.currentTimeMillis());
					notification.icon = android.R.drawable.stat_sys_download;
					notification.contentView = new RemoteViews(getPackageName(), layout);
					notification.contentView.setProgressBar(progressBar1, size, 0, false);
					manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					manager.notify(notifi_tag, notifi_id, notification);
				downFile(url, file, size);				
			}		
		}
		// The activity closes after either button. The download thread keeps running and posts to
		// this instance's handler.
		finish();
		onDestroy();
	}
	
	/**
	 * Performs the same transfer as AutoUpdate.downFile: 102400-byte reads, progress after every
	 * sixth read, and message 2 sent from finally on every path, including after a caught
	 * exception.
	 */
	private void downFile(final String url, final String file, final int size) {
		 new Thread(new Runnable() { 
			 public void run() {			 
				 InputStream is;				 			
				 HttpClient httpclient = new DefaultHttpClient();
				 HttpGet request = new HttpGet(url);  
		        
				 try {
					//向服务器请求数据，返回结果
					 HttpResponse response = httpclient.execute(request);					
					//获取返回的数据 
					 HttpEntity resEntity = response.getEntity();
					//获取服务器返回的数据流
					 is = resEntity.getContent();
					 FileOutputStream os=new FileOutputStream(new File(file));
					 byte[] buffer=new byte[102400]; //每次请求数据流的数据长度
					 int readSize=0, stepSize=0,len =0;  
					 while((len = is.read(buffer,0,buffer.length))!=-1){	//读到数据流末尾为止
						 os.write(buffer,0,len);							 
						 readSize+= len;
						 if(++stepSize>5) {
							 stepSize = 0;
							 showProgress(size, readSize); //显示进度条
						 }
					}					 
					 os.close();	
					 is.close(); //关闭数据流		
				 }catch (ClientProtocolException e) {
					 Log.e(notifi_tag, e.getMessage());
					 return;
				 } catch (IOException e) {
					 Log.e(notifi_tag, e.getMessage());
					 return;
				 } catch(Exception e) {
					 Log.e(notifi_tag, e.getMessage());
					 return;
				 }finally{
					 httpclient.getConnectionManager().shutdown(); //关闭网络连接，释放此资源
					 Bundle bundle = new Bundle();
					 bundle.putString("file", file); 
					 Message msg = new Message();	
					 msg.setData(bundle);
					 msg.arg1 = 2;
					 handler.sendMessage(msg);//执行定义好的消息
				 }			
			 }			
		 }).start();
	}
	
	/**
	 * Returns false for an unreadable or unsigned archive, a different package name, or on any
	 * exception. Otherwise the two signature arrays must match element by element in order.
	 */
	private static boolean isSignedAsInstalled(Context cnt, String file) {
		try {
			PackageManager pm = cnt.getPackageManager();
			android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(file, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !cnt.getPackageName().equals(archive.packageName)) {
				return false;
			}
			android.content.pm.PackageInfo self = pm.getPackageInfo(cnt.getPackageName(), PackageManager.GET_SIGNATURES);
			return java.util.Arrays.equals(archive.signatures, self.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	private void showProgress(int total, int reads) {
		Bundle bundle = new Bundle();
		bundle.putInt("total", total); 
		bundle.putInt("reads", reads); 
		Message msg = new Message();	
		msg.setData(bundle);
		msg.arg1 = 3;
		handler.sendMessage(msg);//执行定义好的消息			
	}

	/**
	 * Must run on an instance made with a URL constructor, because it reads context and url.
	 */
	public void run() {
		int verCode = -1;
		try {			
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(notifi_tag, e.getMessage());
			return;
        }
        
		// Reads the response as UTF-8 text. Null or empty text ends the check without a prompt.
		String verjson = (new nortetia.java.net.HttpClient()).getHtml(url, "utf-8", null);
		if (verjson!=null && !verjson.equals("")) {
        	try {
				// The server's answer is a JSON array and only its first object is considered; an
				// array of two entries uses entry 0.
				JSONArray ja = new JSONArray(verjson);
				if (ja.length()>0) {
					JSONObject json = ja.getJSONObject(0);
					if (json.getString("package").equals(context.getPackageName())) {
						// Prompts only when the server's verCode is strictly greater than the
						// installed versionCode.
						int newVerCode = Integer.parseInt(json.getString("verCode"));
						if (newVerCode > verCode) {								
							Bundle bundle = new Bundle();
							bundle.putString("url",json.getString("url"));//取得最新版本的下载地址
							bundle.putInt("size",json.getInt("filesize"));
							bundle.putString("info", String.format("%s%s版本发布了。\r\n是否立即升级到最新版？",json.getString("appname"),json.getString("verName")));
							Message msg = new Message();	
							msg.setData(bundle);
							msg.arg1 = 1;
							handler.sendMessage(msg);//执行定义好的消息
						}
					}
				}
			} catch (JSONException e) {
				Log.e(notifi_tag, e.getMessage());
				return;
			}			
        }		
	}
}
