/*
 * Shows every picture of one album in a Gallery and lets a logged-in user share the selected one.
 * onCreate reads the ids and names from the intent, binds the gallery adapter and starts
 * getPictures. getPictures fetches and parses the list on a worker thread and sends each entry to
 * the UI thread as handler message 1. Entries whose path would fall outside the app path are
 * dropped. Entries with no local file get a download address and the placeholder image.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.member.Login;
import belvitec.mobile.ui.Share;

import nortetia.java.net.HttpClient;

public class AlbumPictures extends Activity implements View.OnClickListener,Handler.Callback {

	private Handler myHandler=new Handler(this);
	private String sid,albumid,name,title;
	/**
	 * Fully qualified because this activity has the same simple name as the adapter class.
	 */
	private belvitec.mobile.adapter.AlbumPictures adapter;
	private Gallery gallery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.albumpictures);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle=getIntent().getExtras();
		sid=bundle.getString("sid");
		albumid=bundle.getString("albumid");
		name=bundle.getString("name");
		title=bundle.getString("title");
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		((TextView)findViewById(R.id.menu_title)).setText("菜品图片");
		adapter=new belvitec.mobile.adapter.AlbumPictures(this);
		gallery=(Gallery)findViewById(R.id.pics);
		gallery.setAdapter(adapter);
		getPictures();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		case R.id.menu_share:
			if (Util.Uid == 0)
				startActivity(new Intent(this, Login.class));
			if (Util.Uid > 0) {
				// getSelectedItemPosition returns INVALID_POSITION (-1) when nothing is selected,
				// for example before any picture has arrived; then there is nothing to share.
				if(gallery.getSelectedItemPosition()==Gallery.INVALID_POSITION)
					break;
				// The selected entry's local "file" path is shared, with the app path replaced by
				// the site's base address to form the image address.
				Map<String, String> data=adapter.getItem(gallery.getSelectedItemPosition());
				String file=data.get("file");
				String img=file.replace(Util.getAppPath(), "http://www.shop-portal.example");
				String link=String.format(Locale.CHINA, "http://www.shop-portal.example/item/shops-ac-show-id-%s-albumid-%s.html", sid,albumid);
				Bundle bundle=new Bundle();
				bundle.putString("title", String.format(Locale.CHINA, "%s-%s", title,name));
				bundle.putString("images", img);
				bundle.putString("url", link);
				bundle.putString("content", String.format(Locale.CHINA, "%s-%s", title,name));
				bundle.putString("pic", img);
				bundle.putString("file", file);
				new Share().show(this, bundle);
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		// Only code 1 carries a picture map. Adding it here keeps every adapter change on the UI
		// thread.
		case 1:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		}
		return false;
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
	
	private void getPictures(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Unlike AlbumInfo's review loader, both the request and the parse run on this
				// worker, and rows reach the adapter one message at a time.
				Map<String, Object> params = Util.getMobile();
				params.put("sid", sid);
				params.put("albumid", albumid);
				String html = new HttpClient().getHtml(Util.pictureByAlbumid, "utf-8", params);
				if (html == null || html.equals(""))
					return;
				JSONArray json;
				try {
					json = new JSONArray(html);
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject item = json.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							String filename = item.getString("filename");
							map.put("file", String.format("%s/%s", Util.getAppPath(),
									filename));
							// An entry that resolves outside the app path is skipped outright,
							// where AlbumInfo shows a placeholder instead.
							if (!isInsideAppPath(map.get("file")))
								continue;
							File file = new File(map.get("file"));
							// A missing local file gets a "url" to fetch from and the placeholder
							// as "logo". An existing file is used as its own "logo".
							if (!file.exists()) {
								map.put("url", String.format("http://www.shop-portal.example/%s",
										filename));
								map.put("logo", String.format("%s/uploads/noimg.gif",
										Util.getAppPath()));
							} else {
								map.put("logo", map.get("file"));
							}
							Message msg = new Message();
							msg.arg1 = 1;
							msg.obj = map;
							myHandler.sendMessage(msg);
						} catch (JSONException e) {
							Log.e(Util.tag, e.getMessage());
						}
					}
				} catch (JSONException e1) {
					Log.e(Util.tag, e1.getMessage());
				}
			}			
		}).start();
	}

	/**
	 * Same containment test as in AlbumInfo: both paths are made canonical, then the target must
	 * equal the base or start with the base plus a separator. An I/O error counts as outside.
	 */
	private static boolean isInsideAppPath(String path) {
		try {
			String base = new File(Util.getAppPath()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
