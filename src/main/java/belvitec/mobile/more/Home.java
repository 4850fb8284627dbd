/*
 * Runs the "more" menu screen, where one onClick dispatches every option by view id: opening other
 * screens, the dialer, a version check, cache clearing or a barcode scan. Cache clearing and the
 * delayed bottom menu report back through myHandler, so their UI work runs on the main thread.
 * arg1 1 comes from a timer half a second after onCreate and builds the bottom navigation popup;
 * arg1 2 comes from clearCache and dismisses the loading popup. The version check hands its result
 * back through runOnUiThread instead, and scan results return in onActivityResult under request
 * code 100.
 */
package belvitec.mobile.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.zxing.client.CaptureActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddShop;
import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.net.AutoUpdate;
import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class Home extends Activity implements View.OnClickListener,Handler.Callback{
	/**
	 * The loading popup made by the cache option and dismissed in handleMessage case 2. It is only
	 * set once that option has been clicked.
	 */
	private PopupWindow foot;
	/**
	 * Bound to the main thread's looper; the timer and the clearCache thread post to it.
	 */
	private Handler myHandler=new Handler(Home.this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.more_home);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView) findViewById(R.id.menu_text)).setText("查看更多");
        findViewById(R.id.add_review).setOnClickListener(this);
        findViewById(R.id.add_shop).setOnClickListener(this);
        findViewById(R.id.version).setOnClickListener(this);
        findViewById(R.id.cache).setOnClickListener(this);
        findViewById(R.id.yijian).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.service).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
        // The Timer's own thread waits 500 ms, then posts arg1 1, so the popup itself is built on
        // the UI thread.
        Timer timer = new Timer();  
		timer.schedule(new TimerTask() { 
			@Override
			public void run() { 
				Message msg=new Message();
				msg.arg1=1;
				myHandler.sendMessage(msg);
			} 
        }, 500);
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
		case 2:
			Dialog.messageBox(Home.this,"缓存数据已清除");
			// Case 2 only comes from clearCache, which starts after foot has been assigned.
			foot.dismiss();
			break;
		case 1:
			if(destroyed) break;//本页已销毁时不再弹出菜单
			LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuView = mLayoutInflater.inflate(R.layout.menu_bottom, null);
			((ImageView)menuView.findViewById(R.id.nav_morei)).setImageResource(R.drawable.nav_more02);
			menuView.findViewById(R.id.nav_zsh).setOnClickListener(this);
			menuView.findViewById(R.id.nav_zyh).setOnClickListener(this);
			menuView.findViewById(R.id.nav_zms).setOnClickListener(this);
			menuView.findViewById(R.id.nav_my).setOnClickListener(this);
			// Full-width popup pinned to the bottom of the R.id.more view.
			PopupWindow mPopupWindow = new PopupWindow(menuView,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.showAtLocation((View) findViewById(R.id.more), Gravity.BOTTOM, 0, 0);
			break;
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.nav_zsh:
			super.onBackPressed();
			finish();
			break;
		case R.id.nav_zms:
			startActivity(new Intent(this, belvitec.mobile.meishi.Home.class));
			finish();
			break;
		case R.id.nav_zyh:
			startActivity(new Intent(this, belvitec.mobile.coupon.Home.class));
			finish();
			break;	
		case R.id.nav_my:
			// Uid 0 goes to Login and a positive Uid goes to the member home. Either way this
			// screen finishes.
			if(Util.Uid==0){
				startActivity(new Intent(this, belvitec.mobile.member.Login.class));
			}
			if(Util.Uid>0){
				startActivity(new Intent(this, belvitec.mobile.member.Home.class));
			}
			finish();
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.service:
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:01234567890"));  
			startActivity(intent);
			break;
		case R.id.add_review:
			// Same sign-in gate as nav_my, but this screen stays open.
			if(Util.Uid==0){
				startActivity(new Intent(this, belvitec.mobile.member.Login.class));
			}
			if(Util.Uid>0){
				startActivity(new Intent(this,AddReview.class));
			}
			break;
		case R.id.add_shop:
			if(Util.Uid==0){
				startActivity(new Intent(this, belvitec.mobile.member.Login.class));
			}
			if(Util.Uid>0){
				startActivity(new Intent(this,AddShop.class));
			}
			break;
		case R.id.version:
			// Checks connectivity before any request, and only shows a dialog when there is no
			// network.
			if(!Common.readNetWorkState(this)){
				Dialog.messageBox(this,"当前网络不可用，请先打开您的手机网络");
			}else{
				// The version request sends no parameters.
				final Map<String,Object> params=new HashMap<String,Object>();
				new Thread(new Runnable(){
					public void run(){
						final JSONObject json=new HttpClient().getJSON(Util.version, params);
						runOnUiThread(new Runnable(){
							public void run(){
								if(json==null){
									Dialog.messageBox(Home.this,"获取远程版本信息失败");
								}else{
									try{
										int newVerCode=Integer.parseInt(json.getString("verCode"));
										int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
										// Only a strictly higher remote verCode starts AutoUpdate:
										// remote 12 against installed 11 updates, while 11 against
										// 11 reports the app is up to date.
										if(newVerCode > versionCode){
											new AutoUpdate(Home.this,Util.version,R.layout.notify_content,R.id.notify_Bar1).start();
										}else{
											Dialog.messageBox(Home.this,"当前系统已是最新版本");
										}
									}catch(JSONException e){
										Dialog.messageBox(Home.this,"远程数据解析失败");
										Log.e(Util.tag,e.getMessage());
									}catch(PackageManager.NameNotFoundException e){
										Log.e(Util.tag,e.getMessage());
									}
								}
							}
						});
					}
				}).start();
			}
			break;
		case R.id.cache:
			// The loading popup is shown before clearCache starts, and removed when clearCache
			// posts arg1 2.
			View footv=LayoutInflater.from(this).inflate(R.layout.loading,null);
			((TextView)footv.findViewById(R.id.load_text)).setText("正在清除缓存文件，请稍后");
			foot=new PopupWindow(footv,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			foot.showAtLocation((View) findViewById(R.id.more), Gravity.BOTTOM, 0, 0);
			this.clearCache();
			break;
		case R.id.yijian:
			startActivity(new Intent(this,YiJian.class));
			break;
		case R.id.about:
			startActivity(new Intent(this,About.class));
			break;
		case R.id.scan:
			Intent i=new Intent(this,CaptureActivity.class);
    		// Request code 100 is matched in onActivityResult, which shows the scanned "text" in a
    		// dialog.
    		startActivityForResult(i,100);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy; handleMessage case 1 checks it before building the popup.
		destroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
    	case 100:
    		if(resultCode == RESULT_OK){
    			Dialog.messageBox(this,data.getStringExtra("text"));
    		}
    		break;
    	}
    }
	/**
	 * The lock covers only starting the thread; the deletion itself runs on the worker.
	 */
	private synchronized void clearCache(){
		new Thread(new Runnable(){
			public void run(){
				File root = new File(String.format(Locale.CHINA, "%s/uploads/", Util.getAppPath()));
				if(root.exists()){
					File[] files = root.listFiles();
					// Only subfolders of uploads are deleted. Plain files directly in uploads,
					// such as the noimg.gif placeholder used by the list screens, are kept.
					for (File f : files){
						if(f.isDirectory())
							nortetia.java.util.Util.deleteFile(f.getAbsolutePath(),true);
					}
				}
				// Sent whether or not there was a folder to clear, so the loading popup goes.
				Message msg=new Message();
				// Handled by case 2 on the UI thread.
				msg.arg1=2;
				myHandler.sendMessage(msg);
			}
		}).start();
	}
}
