/*
 * Shows one dish album: its cover, its name with a count, a list of reviews, and a bottom menu to
 * like, recommend, review or upload a picture. onCreate reads the album fields from the intent
 * extras and starts the review request. It also schedules a timer that, half a second later, posts
 * message 10 so handleMessage builds and shows the bottom menu as a popup. The like request and
 * the review request run on worker threads and apply their results through runOnUiThread. Uploads
 * use the same camera-or-gallery dialog and result handling as Album, but pass this album's own
 * ids.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.adapter.AlbumReviewAdapter;
import belvitec.mobile.meishi.WoYaoTJ;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.Share;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.PhotoVideo;
import nortetia.java.net.HttpClient;

public class AlbumInfo extends Activity implements View.OnClickListener,Handler.Callback {
	private Handler myHandler=new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	/**
	 * Filled on the UI thread by getAlbumReview.
	 */
	private AlbumReviewAdapter adapter;
	/**
	 * All ids arrive as strings. sid and albumid must hold decimal integers wherever they are
	 * parsed for the recommend, review and upload screens.
	 */
	private String sid,name,title,albumid,thumb;
	/**
	 * Set when the bottom menu is built. The like button lives in that menu, so these exist before
	 * any like reply can arrive.
	 */
	private TextView likeV;
	private ImageView likeiv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.albuminfo);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle=getIntent().getExtras();
		sid=bundle.getString("sid");
		name=bundle.getString("name");
		title=bundle.getString("title");
		albumid=bundle.getString("albumid");
		thumb=bundle.getString("thumb");
		((TextView)findViewById(R.id.menu_title)).setText("菜品详情");
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
		((TextView)findViewById(R.id.shop_name)).setText(title);
		((TextView)findViewById(R.id.album_name)).setText(String.format("%s(%s)", name,bundle.getString("num")));
		ImageView logo=(ImageView)findViewById(R.id.album_logo);
		logo.setOnClickListener(this);
		// thumb is parsed as a URI string for the cover image and is later reused as the local
		// file to share.
		logo.setImageURI(Uri.parse(thumb));
		adapter=new AlbumReviewAdapter(this);
		ListView lv=(ListView)findViewById(R.id.album_review);
		lv.setDivider(null);
		lv.setAdapter(adapter);
		getAlbumReview();
		// show the bottom menu once the layout is attached
		Timer timer=new Timer();
		// A TimerTask runs on the timer's own thread, so it only posts message 10 and leaves all
		// view work to the handler on the UI thread.
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				Message msg=new Message();
				msg.arg1=10;
				myHandler.sendMessage(msg);
			}
		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_logo:
			// Tapping the cover opens the picture gallery. This screen's title goes under "name"
			// and its name under "title".
			Intent intent=new Intent(this,AlbumPictures.class);
			Bundle extras=new Bundle();
			extras.putString("sid", sid);
			extras.putString("albumid", albumid);
			extras.putString("name", title);
			extras.putString("title", name);
			intent.putExtras(extras);
			startActivity(intent);
			break;
		case R.id.menu_bottom_bt1:
			if(Util.Uid==0)
				startActivity(new Intent(this,Login.class));
			// Each bottom action starts Login when Uid is 0 and then reaches the Uid check, which
			// is still 0 right after startActivity returns. The action itself therefore waits for
			// a later tap.
			if(Util.Uid>0){
				// Params are built on the UI thread and held in a final local so the worker thread
				// can read them.
				final Map<String, Object> params = Util.getMobile();
				params.put("uid", Util.Uid);
				params.put("sid", sid);
				params.put("albumid", albumid);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final JSONObject json = new HttpClient().getJSON(Util.likealbum, params);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// No reply at all (the request failed) changes nothing, as a bad reply.
								if(json==null)
									return;
								try {
									// On "Ok" the label is replaced with the server's "Num" and
									// the icon switches to the liked drawable. The server's "Info"
									// text is shown in a message box either way.
									if(json.getString("Status").equals("Ok")){
										likeV.setText(String.format("喜欢 %s", json.getString("Num")));
										likeiv.setImageResource(R.drawable.ico_xin02);
									}
									Dialog.messageBox(AlbumInfo.this, json.getString("Info"));
								} catch (JSONException e) {
									Log.e(Util.tag, e.getMessage());
								}
							}
						});
					}
				}).start();
			}
			break;
		case R.id.menu_bottom_bt2:
			if(Util.Uid==0)
				startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				Intent myi=new Intent(this,WoYaoTJ.class);
				Bundle bundle=new Bundle();
				// Integer.parseInt throws NumberFormatException unless sid and albumid are decimal
				// integers.
				bundle.putInt("sid", Integer.parseInt(sid));
				bundle.putInt("albumid", Integer.parseInt(albumid));
				bundle.putString("name", title);
				bundle.putString("title", name);
				myi.putExtras(bundle);
				startActivity(myi);
			}
			break;
		case R.id.menu_bottom_bt3:
			if(Util.Uid==0)
				startActivity(new Intent(this,Login.class));
			if(Util.Uid>0){
				Intent myi=new Intent(this,AddReview.class);
				Bundle bundle=new Bundle();
				bundle.putInt("sid", Integer.parseInt(sid));
				bundle.putInt("albumid", Integer.parseInt(albumid));
				// The review screen's name is "title-name"; for example, "Shop" and "Soup" give
				// "Shop-Soup".
				bundle.putString("name", String.format("%s-%s", title,name));
				myi.putExtras(bundle);
				startActivity(myi);
			}
			break;
		case R.id.menu_bottom_bt4:
			if (Util.Uid == 0)
				startActivity(new Intent(this, Login.class));
			if (Util.Uid > 0) {
				View layout=getLayoutInflater().inflate(R.layout.pop, null);
				((TextView)layout.findViewById(R.id.pop_title)).setText("上传图片");
				ListView lv=(ListView)layout.findViewById(R.id.pop_listview);
				SimpleAdapter adp=new SimpleAdapter(this, Util.getPictureForm(), R.layout.pop_item, new String[]{"name"}, new int[]{R.id.pop_item_txt});
				lv.setAdapter(adp);	
				// Fully qualified because Dialog in this file refers to the imported message-box
				// helper.
				final android.app.Dialog dlg=new android.app.Dialog(this,R.style.dialog);				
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
						if(map.get("catid").equals("1")){
							Intent i=new Intent(AlbumInfo.this,PhotoVideo.class);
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
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		case R.id.menu_share:
			if (Util.Uid == 0)
				startActivity(new Intent(this, Login.class));
			if (Util.Uid > 0) {
				// Replaces the app path inside thumb with the site's base address to give a web
				// address for the same image, while "file" keeps the local path.
				String img=thumb.replace(Util.getAppPath(), "http://www.shop-portal.example");
				String link=String.format(Locale.CHINA, "http://www.shop-portal.example/item/shops-ac-show-id-%s-albumid-%s.html", sid,albumid);
				Bundle bundle=new Bundle();
				bundle.putString("title", String.format(Locale.CHINA, "%s-%s", title,name));
				bundle.putString("images", img);
				bundle.putString("url", link);
				bundle.putString("content", String.format(Locale.CHINA, "%s-%s", title,name));
				bundle.putString("pic", img);
				bundle.putString("file", thumb);
				new Share().show(this, bundle);
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case 10:
			if(destroyed) break;//本页已销毁时不再弹出菜单
			// The popup is built from the "likes" extra. Any value other than "0" shows the liked
			// icon, and the label is the like word followed by that count.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuView = inflater.inflate(R.layout.menu_bottom_album, null);
			String like=getIntent().getExtras().getString("likes");
			likeiv=(ImageView)menuView.findViewById(R.id.menu_bottom_bt1i);
			if(!like.equals("0"))
				likeiv.setImageResource(R.drawable.ico_xin02);
			likeV=(TextView)menuView.findViewById(R.id.menu_bottom_bt1t);
			likeV.setText("喜欢 ".concat(like));
			menuView.findViewById(R.id.menu_bottom_bt1).setOnClickListener(this);
			menuView.findViewById(R.id.menu_bottom_bt2).setOnClickListener(this);
			menuView.findViewById(R.id.menu_bottom_bt3).setOnClickListener(this);
			menuView.findViewById(R.id.menu_bottom_bt4).setOnClickListener(this);
			// FILL_PARENT width and WRAP_CONTENT height dock the menu across the bottom of the
			// albuminfo root view.
			PopupWindow popup = new PopupWindow(menuView,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.showAtLocation((View) findViewById(R.id.albuminfo),
					Gravity.BOTTOM, 0, 0);
			break;
		}
		return false;
	}
	/**
	 * Same flow as in Album, but with this album's numeric ids and with title and name in their
	 * own keys. A cancelled result does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1236) {
				// The camera screen returns the saved path in its "file" extra.
				String file = data.getStringExtra("file");
				Intent i = new Intent(this, AddPicture.class);
				Bundle ext = new Bundle();
				ext.putInt("sid", Integer.parseInt(sid));
				ext.putInt("albumid", Integer.parseInt(albumid));
				ext.putInt("type", 1);
				ext.putString("file", file);
				ext.putString("title", title);
				ext.putString("name", name);
				i.putExtras(ext);
				startActivity(i);
			}else if(requestCode==1238){
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// A pick that gives no row or no path is ignored.
				if (cursor == null) return;
				String picturePath = null;
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// getColumnIndex gives -1 when DATA is absent, which leaves the path null.
					if (columnIndex >= 0) picturePath = cursor.getString(columnIndex);
				}
				cursor.close();
				if (picturePath == null) return;
				Intent i = new Intent(this, AddPicture.class);
				Bundle ext = new Bundle();
				ext.putInt("sid", Integer.parseInt(sid));
				ext.putInt("albumid", Integer.parseInt(albumid));
				ext.putInt("type", 1);
				ext.putString("file", picturePath);
				ext.putString("title", title);
				ext.putString("name", name);
				i.putExtras(ext);
				startActivity(i);
			}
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
		destroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Requests one page of reviews and adds each parsed row to the adapter. A null or empty reply,
	 * or a reply that is not a JSON array, adds nothing. A bad single item is logged and skipped
	 * while the rest still load.
	 */
	private void getAlbumReview() {
		final Map<String, Object> params = Util.getMobile();
		params.put("sid", sid);
		params.put("albumid", albumid);
		params.put("page", page);
		params.put("pagesize", pagesize);
		// The request runs on a worker; the rows are added on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String html = new HttpClient().getHtml(Util.albumReview, "utf-8", params);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(html==null||html.equals(""))
							return;
						JSONArray json;
						try {
							json = new JSONArray(html);
							for(int i=0;i<json.length();i++){
								try {
									Map<String,String>map=new HashMap<String,String>();
									JSONObject item=json.getJSONObject(i);
									// face is the server's relative path. It is resolved under the
									// local app path and, when no local file exists, under the
									// remote base address.
									String face=item.getString("face");
									// The avatar path is built from the server's "face" under the app
									// path. If it resolves outside that path the placeholder is shown; if
									// no such file exists the placeholder is shown and the avatar is
									// fetched from "url" into "file".
									String facePath=String.format(Locale.CHINA, "%s/%s",Util.getAppPath(), face);
									if(!isInsideAppPath(facePath))
										facePath=String.format("%s/uploads/noimg.gif",Util.getAppPath());
									map.put("file", facePath);
									File file=new File(map.get("file"));
									if(!file.exists()){
										map.put("url", String.format("http://www.food-portal.example/%s", face));
										map.put("face", String.format("%s/uploads/noimg.gif",Util.getAppPath()));
									}else 
										map.put("face",map.get("file"));
									// Each item needs username, content and posttime. A missing
									// key throws JSONException and drops only that item.
									map.put("username", item.getString("username"));
									map.put("info", item.getString("content"));
									map.put("time", item.getString("posttime"));
									adapter.addObject(map);
								} catch (JSONException e) {
									Log.e(Util.tag, e.getMessage());
								}
							}
						} catch (JSONException e) {
							Log.e(Util.tag, e.getMessage());
						}
					}
				});
			}
		}).start();
	}
	/**
	 * Only the first page of 10 is requested; nothing in this class changes these values.
	 */
	private int page=1,pagesize=10;

	/**
	 * Both paths are made canonical, which resolves ".." and links, before they are compared. With
	 * an app path of /a/app, "/a/app/u/x.jpg" passes and "/a/app/../b.jpg" becomes /a/b.jpg and
	 * fails. "/a/app2/x" also fails because the prefix must end with a separator. An I/O error
	 * while resolving counts as outside.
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
