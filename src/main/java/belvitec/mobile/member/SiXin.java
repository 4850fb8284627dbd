/*
 * Shows the message thread between the signed-in user and one other user, and sends new messages
 * to that user. onCreate reads the other user's id from the intent, binds a UserSiXin adapter to
 * the list, and calls init. init fetches earlier messages on a background thread and posts each
 * one to myHandler as an arg1 2 message, so rows are only added on the UI thread. Sending runs the
 * HTTP call on a worker thread and appends the sent row locally when the server accepts it.
 * handleMessage also accepts arg1 20 messages carrying JSON, and myHandler sits in the static
 * MReceiver.myHandler only while this screen is resumed.
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.UserSiXin;
import belvitec.mobile.system.MReceiver;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.java.net.HttpClient;

@SuppressWarnings("unchecked")
public class SiXin extends Activity implements View.OnClickListener,Handler.Callback{
	/**
	 * Rows are maps keyed face, info, username, time and send. They are filled both by init,
	 * through handleMessage case 2, and directly by the send and incoming paths.
	 */
	SimpleAdapter adapter;
    /**
     * Built with this activity as its callback and with no explicit looper, so it binds to the
     * main thread that constructs the activity, and messages from worker threads run handleMessage
     * on the UI thread.
     */
    private Handler myHandler=new Handler(SiXin.this);
    /**
     * The other user's id, read from the "uid" extra. It is sent as "fid" in both requests and
     * matched against "fuid" on incoming messages.
     */
    private int uid=0;
    /**
     * Stays null until init loads a row whose "send" is "0".
     */
    private String face;
    private EditText edittext;
    private ListView listview;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_sixin);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The starting intent must carry extras. An absent "uid" reads as 0.
        uid=getIntent().getExtras().getInt("uid");
        findViewById(R.id.menu_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.menu_text)).setText(String.format(Locale.CHINA, "与%s的对话", getIntent().getExtras().getString("username")));
        this.edittext=(EditText) this.findViewById(R.id.info);
        findViewById(R.id.button).setOnClickListener(this);
        listview=(ListView) this.findViewById(R.id.home_listview);
        adapter=new UserSiXin(this);
        listview.setAdapter(adapter);
        // Published at once; onResume sets it again, and onPause and onDestroy clear it, so
        // MReceiver only holds it while this screen is in front.
        MReceiver.myHandler=myHandler;
        // Passes 0 as the "new" parameter of the history request.
        this.init(0);
    }
    @Override
    protected void onDestroy() {
        MReceiver.myHandler=null;
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        MReceiver.myHandler=null;
        super.onPause();
        StatService.onPause(this);
    }
    @Override
    protected void onResume() {
        MReceiver.myHandler=this.myHandler;
        super.onResume();
        StatService.onResume(this);
    }
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.button:
			// Trimmed first, so input made only of spaces counts as empty and shows the prompt
			// instead of sending.
			final String info=edittext.getText().toString().trim();
            if(info.equals("")){
                Dialog.messageBox(this,"请输入您想对好友说的话");
            }else{
                // The base parameters come from Util.getMobile(); sender, target and text are
                // added to them, and the map is captured by the worker thread.
                final Map<String,Object> params=Util.getMobile();
                params.put("uid",Util.Uid);
                params.put("fid",uid);
                params.put("info",info);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The request runs off the UI thread, and its result is handed back
                        // through runOnUiThread because dialogs and the list may only be touched
                        // there. A null result means the request failed.
                        final JSONObject json=new HttpClient().getJSON(Util.send_msg, params);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(json==null){
                                	Dialog.messageBox(SiXin.this,"消息发送失败");return;
                                }
                                try{
                                	// Only a "Status" of exactly "Ok" counts as sent; any other
                                	// value shows the server's "Info" text, and a missing key
                                	// throws JSONException.
                                	if(json.getString("Status").equals("Ok")){
                                		Map<String,String> map=new HashMap<String,String>();
                                		// The sent row is built locally rather than refetched: the
                                		// avatar is the user's own face under the app path, the
                                		// time is a fixed "just now" label, and send "1" marks it
                                		// as the user's own message.
                                		map.put("face", String.format("%s/%s", Util.getAppPath(),Util.userinfo.get("face")));
                                		map.put("info", info);
                                		map.put("username", Util.userinfo.get("username"));
                                		map.put("time", "1秒前");
                                		map.put("send", "1");
                                		// Cleared only on success, so text that failed to send
                                		// stays in the box for another try.
                                		SiXin.this.edittext.setText("");
                                		adapter.addObject(map);
                                		listview.setSelection(listview.getBottom());
                                	}else{
                                		Dialog.messageBox(SiXin.this,json.getString("Info"));
                                	}
                                }catch (JSONException e)
                                {
                                	Dialog.messageBox(SiXin.this,"服务器返回的数据格式错误");
                                }
                            }
                        });
                    }
                }).start();
            }
			break;
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 20: incoming message as JSON; arg1 2: a loaded conversation item
		switch (msg.arg1) {
		case 20:
			try{
				// msg.obj is parsed from its toString(); any parse failure or missing key is
				// logged and the message is dropped.
				JSONObject json=new JSONObject(msg.obj.toString());
				int fuid=json.getInt("fuid");
				int ruid=json.getInt("ruid");
				// Only messages from this thread's user to the signed-in user are shown: with uid
				// 7 and Util.Uid 3, fuid 7 and ruid 3 is added, while fuid 9 and ruid 3 is
				// ignored.
				if(uid==fuid && Util.Uid==ruid){
					Map<String,String> map=new HashMap<String,String>();
					// face holds the friend's avatar path from the rows init loaded.
					map.put("face", String.format("%s/%s", Util.getAppPath(),face));
					map.put("info", json.getString("content"));
					map.put("username", json.getString("username"));
					map.put("time", json.getString("time"));
					// "0" marks the row as the other user's.
					map.put("send", "0");
					adapter.addObject(map);
					listview.setSelection(listview.getBottom());
				}
			}catch(Exception e){
				Log.e(Util.tag,e.getMessage());
			}
			break;
		case 2:
			// obj is the map built in init.
			adapter.addObject((Map<String,String>) msg.obj);
			listview.setSelection(listview.getBottom());
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which for a plain
		// Handler does nothing.
		return false;
	}
	/**
	 * Sends news as "new", runs the request off the UI thread, and posts one arg1 2 message per
	 * item in array order.
	 */
	private void init(final int news){
		new Thread(new Runnable(){
			@Override
			public void run(){
				Map<String,Object> params=Util.getMobile();
				params.put("uid",Util.Uid);
				params.put("fid",uid);
				params.put("new",news);
				String html=new HttpClient().getHtml(Util.friend_msg, "utf-8", params);
				// A null or empty response loads nothing and shows no error.
				if(html!=null && !html.equals("")){
					try{
						JSONArray json=new JSONArray(html);
						for(int i=0;i<json.length();i++){
							Map<String,String> map=new HashMap<String,String>();
							JSONObject item=json.getJSONObject(i);
							// Keeps the face of the last item sent by the other user;
							// handleMessage uses it for incoming rows.
							if(item.getString("send").equals("0"))
								face=item.getString("face");
							// "file" is the local avatar path. When that file is absent, "url"
							// holds the remote path and "face" a placeholder image; "url" is set
							// only in that case.
							map.put("file", String.format("%s/%s", Util.getAppPath(),item.getString("face")));
							if(!(new File(map.get("file")).exists())){
								map.put("url", String.format("http://www.appserver.example/%s", item.getString("face")));
								map.put("face", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
							}else{
								map.put("face", map.get("file"));
							}
							map.put("info", item.getString("content"));
							map.put("username", item.getString("username"));
							map.put("time", item.getString("time"));
							map.put("send", item.getString("send"));
							// A new Message is made for each row, because a sent Message belongs
							// to the queue.
							Message msg=new Message();
							msg.arg1=2;
							msg.obj=map;
							myHandler.sendMessage(msg);
						}
					}catch(JSONException e){
						Log.e(Util.tag,e.getMessage());
					}
				}
			}
		}).start();
	}
}
