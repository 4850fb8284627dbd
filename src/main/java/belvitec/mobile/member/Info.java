/*
 * Shows a member's sex, email and self-description, and lets the logged-in member edit and submit
 * them when the page is their own. onCreate fills the fields from Util.userinfo for the own page
 * or from Home's extras for a friend's page, and makes them read-only for a friend. onClick
 * handles the back button, a sex picker dialog that changes only the local sex code, and a submit
 * that posts all three values on a worker thread. The server's answer is handled on the UI thread,
 * and success updates the shared cache before closing.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class Info extends Activity implements View.OnClickListener
{
	/**
	 * The member shown; equal to Util.Uid only on the own page, which enables editing.
	 */
	private int uid;
	/**
	 * Sex code as a string ("0", "1" or other); set from the extras, changed by the picker and
	 * sent on submit.
	 */
	private String sex="0";
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		// Unlike Home, this has no fallback: the activity must be started with a uid extra.
		uid=getIntent().getExtras().getInt("uid");
		
		// The own profile shows Util.userinfo, filled by Home for the logged-in user; a friend's
		// shows the sex, email and info extras that Home hands on. "sex" must be present, or the
		// equals calls below fail.
		Bundle user = getIntent().getExtras();
		if (uid == Util.Uid)
			for (String k : new String[] { "sex", "email", "info" })
				user.putString(k, Util.userinfo.get(k));
		sex=user.getString("sex");
		
		((TextView)findViewById(R.id.menu_text)).setText(uid==Util.Uid?"我的个人资料":"好友个人信息");
		
		((TextView)findViewById(R.id.sex)).setText(sex.equals("0")?"保密":sex.equals("1")?"男":"女");
		((EditText)findViewById(R.id.mail)).setText(user.getString("email"));
		((EditText)findViewById(R.id.info)).setText(user.getString("info"));
		
		// Back works on both page kinds; the other listeners are only attached for the own page.
		findViewById(R.id.menu_back).setOnClickListener(this);
		if(uid==Util.Uid)
		{
			findViewById(R.id.submit).setOnClickListener(this);		
			findViewById(R.id.sex).setOnClickListener(this);		
			
		}
		else 
		{   
			// On a friend's page submit is hidden and both text fields are not focusable, so they
			// cannot be edited.
			findViewById(R.id.submit).setVisibility(View.GONE); 
			((EditText)findViewById(R.id.mail)).setFocusable(false);
			((EditText)findViewById(R.id.info)).setFocusable(false);
		}
    } 
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.menu_back :
			super.onBackPressed();
			finish();
			break;
			
		// Builds a dim-behind dialog listing the choices from Util.usersex().
		case R.id.sex : //选择性别
			final android.app.Dialog dlg=new android.app.Dialog(this,R.style.dialog);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate( R.layout.pop, null );
			
			( (TextView) layout.findViewById( R.id.pop_title ) ).setText( "选择性别" );
			ListView listview=(ListView) layout.findViewById(R.id.pop_listview);
			// Each row needs a "name" to display and a "val" code that becomes sex.
			SimpleAdapter adp=new SimpleAdapter(this, Util.usersex(),
					 R.layout.pop_item, new String[] {"name"}, new int[]{R.id.pop_item_txt});
			listview.setAdapter(adp);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id )
				{
					Map<String, String> map=(Map<String, String>)parent.getItemAtPosition(position);
					// The choice changes only the field and label; nothing reaches the server
					// until submit.
					sex=map.get("val");
					((TextView)findViewById(R.id.sex)).setText(map.get("name"));
					dlg.dismiss();
				}
				
			});
			dlg.setContentView(layout);

            Window window = dlg.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 1.0f;
            lp.dimAmount = 0.6f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(lp);
            layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    dlg.dismiss();
                }
            });
			dlg.show();
			break;
			
		case R.id.submit : //提交新邮箱地址到服务器
			// Both fields are trimmed and read on the UI thread before the worker starts.
			final String mail=((EditText)findViewById(R.id.mail)).getText().toString().trim();
			final String info=((EditText)findViewById(R.id.info)).getText().toString().trim();
			
			//提交给服务器
			final Map<String, Object> params = Util.getMobile();
			params.put("uid", Util.Uid);
			params.put("sex", sex);
			params.put("mail", mail);
			params.put("info", info);
			// The request runs off the main thread, and its answer is handled back on the UI
			// thread through runOnUiThread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final JSONObject json = new HttpClient().getJSON(Util.modifyUserInfo, params);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (json == null)
							{
								Dialog.messageBox(Info.this, "提交个人数据失败");
							}
							else
							{
								String status, message;
								try
								{
									status = json.getString("Status");
									message = json.getString("Info");
									if (status.equals("Ok"))
									{
										 // Updates the cached email, info and sex so Home and this screen show the new
										 // values without another fetch.
										 Util.userinfo.put("email", mail);
										 Util.userinfo.put("info", info);
										 Util.userinfo.put("sex", sex);
										 Dialog.messageBox(Info.this, message);
										 Info.super.onBackPressed();
										 finish();
									}
									else
									{
										// A non-Ok status shows the server's Info text after a
										// fixed prefix and keeps the page open for another try.
										Dialog.messageBox(Info.this, "个人信息修改失败：".concat(message) );
									}
								}
								catch (JSONException e)
								{
									// A missing Status or Info field is handled as a failure and
									// shows the fixed message.
									e.printStackTrace();
									Dialog.messageBox(Info.this,"个人信息修改失败");
								}
							}
						}
					});
				}
			}).start();
			break;
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

	@Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
