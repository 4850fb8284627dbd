/*
 * Collects a feedback text and an optional contact address, then mails them from a background
 * thread. onClick checks the network and the text, shows a blocking progress dialog and starts the
 * send. The worker posts a Message to myHandler whose arg1 is 1 on success or 2 on failure, and
 * handleMessage reacts to it on the main thread.
 */
package belvitec.mobile.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Locale;

import belvitec.mobile.R;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.JMail;

public class YiJian extends Activity implements OnClickListener,Callback {
	
	/**
	 * Bound to this activity as its Callback, so messages sent from the mail thread run
	 * handleMessage on the thread that created the activity.
	 */
	private Handler myHandler = new Handler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.more_yijian);
	    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
	    this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN); 
	    DisplayMetrics dm = new DisplayMetrics(); 
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    ((TextView)findViewById(R.id.menu_text)).setText("意见反馈");
	    findViewById(R.id.menu_back).setOnClickListener(this);
	    findViewById(R.id.submit).setOnClickListener(this);
	    // The feedback box takes the full width and the screen height less 300 pixels; on a
	    // 1280-pixel-tall display it gets 980.
	    findViewById(R.id.info).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,dm.heightPixels-300));  
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.submit:
				final String email = ((EditText)findViewById(R.id.mail)).getText().toString().trim();
			    final String info = ((EditText)findViewById(R.id.info)).getText().toString().trim();
			    // The checks run in order, no network first and then empty feedback after
			    // trimming, so blank or whitespace-only text never starts a send.
			    if(!Common.readNetWorkState(this))
			    	Dialog.messageBox(this,"当前网络不可用，请先打开网络");
			    else if(info.equals(""))
			    	Dialog.messageBox(this,"请先留下您的宝贵意见和建议");
			    else{
			    	final ProgressDialog dlg= new ProgressDialog(this); 
			    	dlg.setMessage("正在提交意见,请稍后...");
			    	// Not cancellable, so the user cannot dismiss it while the worker runs; the
			    	// worker cancels it itself once the send returns.
			    	dlg.setCancelable(false);
			    	dlg.show();
			    	new Thread(new Runnable(){

						@Override
						public void run() {
							Message msg = new Message();
							JMail mail  = new JMail("smtp.163.com","sender@mail.example","YOUR_SMTP_PASSWORD");
							String title;
							// An empty trimmed address gives the anonymous subject; otherwise the
							// address is placed at the start of the subject text.
							if(email.equals(""))
								title = "匿名用户提交的关于四川美食网手机应用的反馈意见";
							else
								title = String.format(Locale.CHINA,"%s提交的关于四川美食网手机应用的反馈意见", email);
				    		mail.addTheme(title,info);
				    		if(mail.send("feedback@mail.example"))
				    			msg.arg1 = 1;
				    		else
				    			msg.arg1 = 2;
				    		dlg.cancel();
				    		myHandler.sendMessage(msg);
						}
			    		
			    	}).start();
			    }
			    break;
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
			case 1:
				// On success the message is shown and the page closes; on failure the page stays
				// open so the same text can be sent again.
				Dialog.messageBox(this, "您的意见已提交");
				super.onBackPressed();
				finish();
				break;
			case 2:
				Dialog.messageBox(this, "您的意见提交失败");
				break;
		}
		// Returning false means the message is not marked as handled by this callback.
		return false;
	}
	@Override
    protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below, so the statistics library sees each period the
		// page is visible.
		StatService.onResume(this);
	}
	@Override
    protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
