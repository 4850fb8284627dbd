/*
 * Shows one dish from the local SQLite database with its shop, a first page of reviews fetched
 * from the server, and a bottom popup menu for liking, recommending, reviewing and uploading
 * photos. onCreate reads sid and albumid from the intent, loads the joined dish and shop row into
 * map, fills the views, starts the review request and schedules the popup menu half a second
 * later. Network calls run on plain threads: the like and review replies come back through
 * runOnUiThread, while the menu timer and the photo upload post Messages whose arg1 picks the case
 * in handleMessage. The shared map, sid and albumid feed every click that opens another screen or
 * builds a request.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddReview;
import belvitec.mobile.AlbumPictures;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.AlbumReviewAdapter;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.Share;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.PhotoVideo;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class Info extends Activity implements View.OnClickListener,Handler.Callback{
	/**
	 * Bound to this activity's handleMessage and created with the activity, so Messages sent from
	 * the timer and upload threads are handled on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	/**
	 * Popup menu layout inflated in handleMessage case 1; the like reply later changes its icon
	 * and count through this reference.
	 */
	private View menuView;
	/**
	 * Row from getMeiShiInfo, keyed by the query's aliases: title is the dish name, name is the
	 * shop name, and thumb and logo hold absolute local paths.
	 */
	Map<String,String> map;
	/**
	 * Both ids keep the string form of the intent extras and are parsed to int only for the
	 * screens that take ints.
	 */
	private String albumid  = "0";
	private String sid 		= "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.meishi_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        sid = getIntent().getExtras().getString("sid");
        albumid = getIntent().getExtras().getString("albumid");
        
        ((TextView)findViewById(R.id.menu_title)).setText("菜品详情");
        
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);

        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.shop_name).setOnClickListener(this);
        
        // The map must be loaded before any view is filled, since every label, image and click
        // below reads from it.
        map = getMeiShiInfo();
        String tj = map.get("tj_des");
        String td = map.get("des");
        // Sections whose text is shorter than 10 characters are hidden; for example a 9 character
        // des hides td_layout, and the divider goes only when both texts are short.
        findViewById(R.id.ico).setVisibility(tj.length()<10 ? View.GONE : View.VISIBLE);
        
        ((ImageView)findViewById(R.id.logo)).setImageURI(Uri.parse(map.get("thumb")));
        ((TextView)findViewById(R.id.title)).setText(map.get("title"));
        ((TextView)findViewById(R.id.shop_name)).setText(map.get("name"));
        //餐品特点
        if(td.length()<10){
        	findViewById(R.id.td_layout).setVisibility(View.GONE);
        }else{
        	((TextView)findViewById(R.id.tj_tedian)).setText(td);
        }
        //推荐理由
        if(tj.length()<10){
        	findViewById(R.id.tj_layout).setVisibility(View.GONE);
        }else{
        	((TextView)findViewById(R.id.tj_liyou)).setText(tj);
        }
        //两行分割线
        if(td.length()<10 && tj.length()<10){
        	findViewById(R.id.info_line).setVisibility(View.GONE);
        }
        
        AlbumReviewAdapter adapter = new AlbumReviewAdapter(this);
        ListView lv = (ListView)findViewById(R.id.album_review);
        lv.setDivider(null);
        lv.setAdapter(adapter);
        getAlbumReview(adapter);
        
        // The bottom menu is shown after a 500 ms delay through the handler, as message case 1.
        new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1=1;
				myHandler.sendMessage(msg);
			}
		}, 500);
	}
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 codes: 1 shows the bottom menu, 2 is an upload with no reply, 3 shows a server or
		// parse message from obj, 4 is an accepted upload.
		switch(msg.arg1){
		//菜品底层菜单
		case 1:
			if(destroyed) break;//本页已销毁时不再弹出菜单
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            menuView = inflater.inflate(R.layout.menu_bottom_album, null);
            menuView.findViewById(R.id.menu_bottom_bt1).setOnClickListener(this);
            menuView.findViewById(R.id.menu_bottom_bt2).setOnClickListener(this);
            menuView.findViewById(R.id.menu_bottom_bt3).setOnClickListener(this);
            menuView.findViewById(R.id.menu_bottom_bt4).setOnClickListener(this);
            ((TextView)menuView.findViewById(R.id.menu_bottom_bt1t)).setText(String.format(Locale.CHINA, "喜欢(%s)",map.get("likes")));
            
            // The popup spans the full width and is anchored to the bottom of the albuminfo view.
            PopupWindow mPopupWindow = new PopupWindow(menuView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
            mPopupWindow.showAtLocation((View) findViewById(R.id.albuminfo), Gravity.BOTTOM, 0, 0);
			break;
		//图片上传失败
		case 2:
			Dialog.messageBox(this, "图片上传失败");
			break;
		//图片上传失败
		case 3:
			Dialog.messageBox(this, msg.obj.toString());
			break;
		//图片上传成功
		case 4:
			Dialog.messageBox(this, "图片已上传，请等待审核");
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// this plain Handler.
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//后退按钮，结束当前Activity
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		//分享菜品
		case R.id.menu_share:
			//如果没有登做登陆，转至登陆界面
            if(Util.Uid==0){startActivity(new Intent(this,Login.class));}
            //如果登陆成功，弹出分享界面
            if(Util.Uid > 0){
            	// Swaps the local app path prefix of thumb for the site's web host, so the shared
            	// image becomes a URL while the local file still goes in file.
            	String img = map.get("thumb").replace(Util.getAppPath(), "http://www.dishguide.example");
            	String content=String.format(Locale.CHINA, "推荐理由:%s",map.get("tj_des")); 
            	Bundle data = new Bundle();
            	data.putString("url",String.format(Locale.CHINA,"http://www.dishguide.example/item/shops-ac-show-id-%s-albumid-%s.html",sid,albumid));
            	data.putString("title",String.format(Locale.CHINA,"%s-%s",map.get("name"), map.get("title")));
            	data.putString("images",img);
            	data.putString("pic",img);
				data.putString("content",content);
				data.putString("file",map.get("thumb"));
            	new Share().show(this, data);
            }
			break;
		case R.id.logo:
			Intent pic = new Intent(this,AlbumPictures.class);
			Bundle bp = new Bundle();
			bp.putString("sid", sid);
			bp.putString("albumid", albumid);
			bp.putString("name", map.get("name"));
			bp.putString("title", map.get("title"));
			pic.putExtras(bp);
			startActivity(pic);
			break;
		case R.id.shop_name:
			Intent sp = new Intent(this,belvitec.mobile.shop.Info.class);
			Bundle bs = new Bundle();
			// The shop screen gets sid as an int, while AlbumPictures gets it as a string.
			bs.putInt("sid", Integer.parseInt(sid));
			bs.putString("name", map.get("name"));
			bs.putString("logo", map.get("logo"));
			bs.putString("lat", map.get("map_lat"));
			bs.putString("lng", map.get("map_lng"));
			bs.putString("tel", map.get("c_dianhua"));
			sp.putExtras(bs);
			startActivity(sp);
			break;
			
		case R.id.menu_bottom_bt1:
            //如果没有登做登陆，转至登陆界面
            if(Util.Uid==0){startActivity(new Intent(this,Login.class));}
            //如果登陆成功，向数据端发送like命令
            if(Util.Uid > 0){
            	// params starts from Util.getMobile and gains the user, shop and dish ids; it is
            	// final so the worker thread can read it.
            	final Map<String,Object> params = Util.getMobile();
            	params.put("uid", Util.Uid);
            	params.put("sid", sid);
            	params.put("albumid", albumid);
				new Thread(new Runnable(){
					@Override
					public void run() {
						HttpClient hc = new HttpClient();
						// getJSON yields null when no usable reply comes back, which the UI
						// runnable reports as a send failure.
						final JSONObject json = hc.getJSON(Util.likealbum, params);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(json==null){//发送数据失败
									Dialog.messageBox(Info.this, "发送数据失败");
								}
								else{
									try {
										String status = json.getString("Status");
										String  msg    = json.getString("Info");
										// On Ok the server's Num becomes the new like count: it is
										// written to the local likes column, both values quoted by
										// sqlEscapeString, and shown in the menu label, so Num 12
										// gives the label count 12.
										if(status.equals("Ok")){
											Dialog.messageBox(Info.this, msg);
											String num = json.getString("Num");
											Sqlite3  db = new Sqlite3(Util.dbfile);
											db.exec(String.format(Locale.CHINA, "update sc_shop_dishes set likes=%s where albumid=%s",DatabaseUtils.sqlEscapeString(num),DatabaseUtils.sqlEscapeString(albumid)));
											db.close();
											((ImageView)menuView.findViewById(R.id.menu_bottom_bt1i)).setImageResource(R.drawable.ico_xin02);
											((TextView)menuView.findViewById(R.id.menu_bottom_bt1t)).setText(String.format(Locale.CHINA, "喜欢(%s)",num));
										}else{
											Dialog.messageBox(Info.this, msg);
										}
									} catch (JSONException e) {Dialog.messageBox(Info.this, "服务器返回的数据格式错误");}
								}
							}
						});
					}
				}).start();
            }
            break;
            
        case R.id.menu_bottom_bt2:
        	//如果没有登做登陆，转至登陆界面
            if(Util.Uid==0){startActivity(new Intent(this,Login.class));}
            if(Util.Uid > 0){
            	Intent mintent = new Intent(this,WoYaoTJ.class);
            	Bundle md = new Bundle();
            	// Integer.parseInt throws NumberFormatException if sid or albumid is not a plain
            	// integer string.
            	md.putInt("sid", Integer.parseInt(sid));
            	md.putInt("albumid", Integer.parseInt(albumid));
            	md.putString("name", map.get("name"));
            	md.putString("title",map.get("title"));
            	mintent.putExtras(md);
            	startActivity(mintent);
            }
        	break;
        	
        case R.id.menu_bottom_bt3:
            //如果没有登做登陆，转至登陆界面
            if(Util.Uid==0){startActivity(new Intent(this,Login.class));}
            if(Util.Uid > 0){
            	Intent fintent = new Intent(this,AddReview.class);
            	Bundle fd = new Bundle();
            	fd.putInt("sid", Integer.parseInt(sid));
            	fd.putInt("albumid", Integer.parseInt(albumid));
            	fd.putString("name", String.format(Locale.CHINA, "%s-%s",map.get("name"),map.get("title")));
            	fintent.putExtras(fd);
            	startActivity(fintent);
            } 
			break;
			
		case R.id.menu_bottom_bt4:
            //如果没有登做登陆，转至登陆界面
            if(Util.Uid==0){startActivity(new Intent(this,Login.class));}
            if(Util.Uid > 0){
            	// Builds a dimmed dialog listing the picture sources from Util.getPictureForm,
            	// each row showing its name.
            	View layout = getLayoutInflater().inflate(R.layout.pop, null);
            	((TextView)layout.findViewById(R.id.pop_title)).setText("上传图片");
			   ListView lv = (ListView)layout.findViewById(R.id.pop_listview);
			   SimpleAdapter adp = new SimpleAdapter(this,
					   									Util.getPictureForm(),
					   									R.layout.pop_item,
					   									new String[] {"name"}, 
					   									new int[] {R.id.pop_item_txt});
			   lv.setAdapter(adp);
			   final android.app.Dialog dlg = new android.app.Dialog(this,R.style.dialog);
			   dlg.setContentView(layout);
			   Window window = dlg.getWindow();
			   WindowManager.LayoutParams lp = window.getAttributes();
			   lp.dimAmount = 0.6f;
			   window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			   window.setAttributes(lp);
			   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					@SuppressWarnings("unchecked")
					Map<String, String> source = (Map<String, String>)parent.getItemAtPosition(position);
					// catid 1 opens the camera screen that saves under the app path's Camera
					// folder, catid 2 opens the gallery picker; any other catid only closes the
					// dialog.
					if(source.get("catid").equals("1")){
						Intent p = new Intent(Info.this,PhotoVideo.class);
						Bundle pext = new Bundle();
						pext.putString("path", Util.getAppPath().concat("/Camera/"));
						p.putExtras(pext);
						// Request codes 1236 and 1238 are matched in onActivityResult to know how
						// to read the chosen file.
						startActivityForResult(p,1236);
					}
					else if(source.get("catid").equals("2")){
						Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1238);
					}
					dlg.dismiss();
				}
		     });
			   // The submit button only closes the dialog; a source is chosen by tapping a row.
			   layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener() {
					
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
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        String file=null;
        // Cancelled or failed picks are ignored, and so is any request code other than 1236 and
        // 1238.
        if(resultCode == RESULT_OK){
        	if(requestCode==1236){//图片视频选择器
        		// The camera screen returns the saved path in the file extra.
        		file = data.getStringExtra("file");
        	}
        	else if (requestCode == 1238) {//文件选择器
                Uri selectedImage = data.getData();//选择器给你返回一个这个东西
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);//到文件夹去查询这个东西
                // Takes the absolute path from the DATA column of the first row; a pick that gives
                // no cursor, row or column leaves file null.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // The DATA column holds the absolute path to the image file
                        if (columnIndex >= 0) file = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
        	}
        	// Upload happens only once a path is found; the progress dialog cannot be cancelled,
        	// so the user waits until the worker thread closes it.
        	if(file!=null){
        		final String hcfile = file;
        		final ProgressDialog dlg= new ProgressDialog(this);
             	dlg.setMessage("正在上传图片,请稍后...");
             	dlg.setCancelable(false);
             	dlg.show();
            	new Thread(new Runnable(){
					@Override
					public void run() {
						Map<String,Object> params = Util.getMobile();
						params.put("uid", Util.Uid);
						params.put("sid", sid);
						params.put("albumid", albumid);
						// Each upload carries images_type 2 with the chosen image attached as
						// file1.
						params.put("images_type", 2);
						
						HttpClient hc = new HttpClient();
						hc.addAttachment("file1", hcfile);
						JSONObject json = hc.getJSON(Util.UploadImage, params);
						Message msg = new Message();
						// The dialog is closed before the result is checked, so it goes away on
						// success and on every failure.
						dlg.cancel();
						if(json==null){//发送数据失败
		            		msg.arg1 = 2;
		            		myHandler.sendMessage(msg);
		            	}
		            	else{
		            		try {
								String status = json.getString("Status");
								String  message    = json.getString("Info");
								if(status.equals("Ok")){
									msg.arg1 = 4;
		                    		myHandler.sendMessage(msg);
								}
								else{
							   	    msg.arg1 = 3;
						    		msg.obj=message;
						    		myHandler.sendMessage(msg);
								}	
		            		} catch (JSONException e) {
		            			msg.arg1 = 3;
					    		msg.obj=e.getMessage();
					    		myHandler.sendMessage(msg);
		            		}
		            	}
					}
            	}).start();
        	}
        }
    }
		
	@Override
	protected void onResume() {
	    super.onResume();
	    // StatService.onResume here and StatService.onPause below are called as a pair around the
	    // visible period.
	    StatService.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// handleMessage checks this flag before showing the popup menu.
		destroyed = true;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}
	private Map<String,String> getMeiShiInfo(){
		// Joins the dish row to its shop on sid; title, logo and the shop name come back under the
		// aliases used as map keys.
		String sql = "select a.albumid,a.name as title,a.thumb,a.des,a.tj_des,a.comments,a.likes,a.num,b.name,b.subname,b.map_lng,b.map_lat,b.c_dianhua,b.thumb as logo from sc_shop_dishes as a,sc_shops as b where a.sid=b.sid and a.albumid=%s";
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// albumid is quoted by sqlEscapeString before it is put into the query.
		Map<String,String> map = db.getRow(String.format(Locale.CHINA, sql, DatabaseUtils.sqlEscapeString(albumid)));
		db.close();
		// Stored paths are relative, so the app path is put in front; for thumb uploads/a.jpg this
		// gives the app path plus /uploads/a.jpg.
		map.put("thumb", String.format(Locale.CHINA, "%s/%s",Util.getAppPath(), map.get("thumb")));
		map.put("logo", String.format(Locale.CHINA, "%s/%s",Util.getAppPath(), map.get("logo")));
		return map;
	}
	/**
	 * Requests page 1 with a page size of 1 on a worker thread; the reply is listed on the UI thread.
	 */
	private void getAlbumReview(final AlbumReviewAdapter adapter){
		final Map<String,Object> params = Util.getMobile();
    	params.put("sid", sid);
    	params.put("albumid", albumid);
    	params.put("page", 1);
    	params.put("pagesize", 1);
		new Thread(new Runnable(){
			@Override
			public void run() {
				// getHtml returns the reply body as text; a null or empty body adds no reviews.
				final String html = new HttpClient().getHtml(Util.albumReview,"utf-8",params);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(html!=null && !html.equals("")){
							try {
								JSONArray  json = new JSONArray(html);
								for(int i=0;i<json.length();i++){
									// A bad item is logged and skipped without stopping the loop,
									// while a reply that is not a JSON array skips them all.
									try {
										Map<String,String> map = new HashMap<String,String>();
										JSONObject item = json.getJSONObject(i);
										String face = item.getString("face");
										map.put("file",String.format(Locale.CHINA, "%s/%s",Util.getAppPath(),face));
										File file = new File(map.get("file"));
										// The avatar is used only if that file exists locally;
										// otherwise the placeholder image under uploads is shown.
										if(!file.exists()){
											map.put("face",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
										}
										else{
											map.put("face",map.get("file"));
										}
										map.put("username",item.getString("username"));
										map.put("info",item.getString("content"));
										map.put("time",item.getString("posttime"));
										adapter.addObject(map);
									} catch (JSONException e) {Log.e(Util.tag,e.getMessage());}
								}
							}catch (JSONException e) {Log.e(Util.tag,e.getMessage());}
						}
					}
				});
			}
		}).start();
	}
}
