/*
 * Picker that returns a dish name and its albumid to the calling activity through setResult and
 * then finishes. The list is built from the sid extra, read from the server when a network is up
 * and from offline storage otherwise. Tapping a row returns that row. The add button opens a
 * dialog that sends a new name to the server and returns the id in its reply.
 */
package belvitec.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class SelectAlbum extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private int sid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.null_listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry an int "sid"; it keys both the list and the add request.
		sid = extras.getInt("sid");
		findViewById(R.id.shop_name).setVisibility(View.GONE);
		ListView listview = (ListView)findViewById(R.id.shop_review);
		
		// Both sources must give rows with "name" for display and "albumid" for onItemClick.
		List<Map<String, String>> lists = Common.readNetWorkState(this) ? 
				Util.getAlbumList(sid) : Util.getAlbumListOffline(sid);
		
		SimpleAdapter adp = new SimpleAdapter(this, lists, R.layout.pop_item,
				new String[] { "name" }, new int[] { R.id.pop_item_txt  });
		
		listview.setAdapter(adp);
		listview.setOnItemClickListener(this);
		
		((TextView)findViewById(R.id.menu_title)).setText("选择菜品名称");
		findViewById(R.id.menu_back).setOnClickListener(this);
		TextView tv = (TextView)findViewById(R.id.menu_share);
		tv.setBackgroundResource(R.drawable.menu_add_album);
		tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		case R.id.menu_share:
			final View layout = getLayoutInflater().inflate(R.layout.pop_add_album, null);
			
			((TextView)layout.findViewById(R.id.pop_title)).setText("添加菜名");
			((EditText)layout.findViewById(R.id.pop_edit)).setHint("输入菜品名称");
			final Dialog dlg = new Dialog(this, R.style.dialog);
			dlg.setContentView(layout);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			// Dims the screen behind the dialog to 60 percent.
			lp.dimAmount = 0.6f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setAttributes(lp);
			
			layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View view) {
					final String title = ((EditText)layout.findViewById(R.id.pop_edit)).getText().toString().trim();
					if(title.equals("")) {
						nortetia.android.ui.Dialog.messageBox(SelectAlbum.this, "请输入菜品名称");
					}else {
						Map<String, Object> params = Util.getMobile();
						params.put("uid", Util.Uid);
						params.put("sid", sid);
						params.put("name", title);
						// The request runs inside the click callback, and the dialog stays open
						// until a reply arrives.
						JSONObject json = new HttpClient().getJSON(Util.addAlbumName, params);
						try {
							// Only Status "Ok" returns a result; any other status shows the
							// server's Info text and leaves the dialog open.
							if(json.getString("Status").equals("Ok")) {
								Intent it = new Intent();
								it.putExtra("name", title);
								it.putExtra("albumid", json.getInt("albumid"));
								setResult(Activity.RESULT_OK, it);
								finish();
							}else nortetia.android.ui.Dialog.messageBox(SelectAlbum.this, json.getString("Info"));
						} catch (JSONException e) {
							Log.e(Util.tag, e.getMessage());
						}
					}
				}
			});
			
			layout.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View view) {
					dlg.dismiss();
				}
			});
			dlg.show();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("name", map.get("name"));
		// albumid is stored as a string and parsed here, so callers get an int just as from the
		// add path.
		it.putExtra("albumid", Integer.parseInt(map.get("albumid")));
		setResult(Activity.RESULT_OK, it);
		finish();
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
