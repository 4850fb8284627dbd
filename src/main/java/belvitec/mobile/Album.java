/*
 * Shows a shop's album pictures in a grid and lets a logged-in user add one from the camera or the
 * gallery. onCreate reads the shop id and name from the launching intent, then fills the grid
 * adapter one of two ways. With a network connection the rows arrive as handler messages; without
 * one the adapter is handed straight to the offline loader. The add-picture button opens a dialog
 * whose choice starts the camera screen (request 1236) or the system image picker (request 1238).
 * onActivityResult turns either result into a file path and hands it to AddPicture with album id
 * 0.
 */
package belvitec.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import belvitec.mobile.adapter.AlbumAdapter;
import belvitec.mobile.member.Login;

import nortetia.android.ui.PhotoVideo;
import nortetia.android.util.Common;

public class Album extends Activity implements View.OnClickListener,
		Handler.Callback {
	/**
	 * Created while the activity is built on the UI thread, so handleMessage runs there and may
	 * touch the adapter.
	 */
	private Handler myHandler = new Handler(this);
	private AlbumAdapter adp;
	private int sid = 0;
	private String name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.album);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// getExtras() must be non-null. A missing "sid" reads as 0, the Bundle default for getInt.
		sid = getIntent().getExtras().getInt("sid");
		name = getIntent().getExtras().getString("name");
		((TextView) findViewById(R.id.shop_name)).setText(name);
		((TextView) findViewById(R.id.menu_title)).setText("菜品图片");
		TextView tv = (TextView) findViewById(R.id.menu_share);
		tv.setBackgroundResource(R.drawable.menu_add_pic);
		GridView gv = (GridView) findViewById(R.id.album_list);
		adp = new AlbumAdapter(this);
		gv.setAdapter(adp);
		// With a connection, page 1 is requested and rows come back through myHandler. Without
		// one, the adapter itself is passed to the offline loader instead of the handler.
		if (Common.readNetWorkState(this)) {
			Util.getShopAlbum(sid, 1, myHandler);
		} else {
			Util.getShopAlbumOffline(sid, 1, adp);
		}
		findViewById(R.id.menu_back).setOnClickListener(this);
		tv.setOnClickListener(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only arg1 2 is handled, with msg.obj taken as one album row map, and other codes are
		// ignored. Returning false lets the Handler's own handleMessage run as well.
		switch (msg.arg1) {
		case 2:
			adp.addObject((Map<String, String>) msg.obj);
			break;
		}
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		case R.id.menu_share:
			// startActivity returns at once, so right after launching Login the Uid is still 0 and
			// the dialog is skipped. The user taps again once logged in.
			if (Util.Uid == 0)
				startActivity(new Intent(this, Login.class));
			if (Util.Uid > 0) {
				View layout=getLayoutInflater().inflate(R.layout.pop, null);
				((TextView)layout.findViewById(R.id.pop_title)).setText("上传图片");
				ListView lv=(ListView)layout.findViewById(R.id.pop_listview);
				// This local adp shadows the grid adapter field. It only lists the upload sources
				// from getPictureForm by their "name" key.
				SimpleAdapter adp=new SimpleAdapter(this, Util.getPictureForm(), R.layout.pop_item, new String[]{"name"}, new int[]{R.id.pop_item_txt});
				lv.setAdapter(adp);	
				final Dialog dlg=new Dialog(this,R.style.dialog);				
				dlg.setContentView(layout);
				Window window = dlg.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.dimAmount=0.6f;
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setAttributes(lp);	
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Map<String,String> map=(Map<String,String>)parent.getItemAtPosition(position);
						// The tapped row's "catid" picks the source. "1" opens the in-app camera,
						// which saves under the app's Camera folder, and "2" opens the system
						// gallery. The dialog closes either way.
						if(map.get("catid").equals("1")){
							Intent i=new Intent(Album.this,PhotoVideo.class);
							Bundle ext=new Bundle();
							ext.putString("path", Util.getAppPath().concat("/Camera/"));
							i.putExtras(ext);
							startActivityForResult(i,1236);
						}else if(map.get("catid").equals("2")){
							startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),1238);
						}
						dlg.dismiss();
					}					
				});
				layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}					
				});
				dlg.show();
			}
			break;
		}
	}
	/**
	 * Only RESULT_OK is acted on, so a cancelled camera or picker does nothing. Both branches
	 * build the same AddPicture extras and differ only in where the file path comes from.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1236) {
				String file = data.getStringExtra("file");
				Intent i = new Intent(this, AddPicture.class);
				Bundle ext = new Bundle();
				ext.putInt("sid", sid);
				// Album id 0 and an empty name are sent because this screen has no particular
				// album; the shop name goes as the title.
				ext.putInt("albumid", 0);
				ext.putInt("type", 1);
				ext.putString("file", file);
				ext.putString("title", name);
				ext.putString("name", "");
				i.putExtras(ext);
				startActivity(i);
			}else if(requestCode==1238){
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// The picked content URI is resolved to a file path through the MediaStore DATA
				// column, and only the first row is read; a pick that gives no
				// row or no path is ignored.
				if (cursor == null) return;
				String picturePath = null;
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0) picturePath = cursor.getString(columnIndex);
				}
				cursor.close();
				if (picturePath == null) return;
				Intent i = new Intent(this, AddPicture.class);
				Bundle ext = new Bundle();
				ext.putInt("sid", sid);
				ext.putInt("albumid", 0);
				ext.putInt("type", 1);
				ext.putString("file", picturePath);
				ext.putString("title", name);
				ext.putString("name", "");
				i.putExtras(ext);
				startActivity(i);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume here and pause in onPause to the statistics library, keeping the two
		// calls in step.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
