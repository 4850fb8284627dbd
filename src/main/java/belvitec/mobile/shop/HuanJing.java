/*
 * Shows a shop's environment pictures in a gallery and lets a logged-in user add one. The shop id
 * "sid" and "name" come from the starting intent, and Util.getShopPicture fills the gallery
 * adapter. The add button sends users without a login to the Login activity; otherwise a dialog
 * lists the options from Util.getPictureForm, where catid "1" takes a photo through PhotoVideo and
 * catid "2" picks an image from the media store. Both results end in onActivityResult, which opens
 * AddPicture with the file path, the shop id and fixed albumid 0 and type 2.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import belvitec.mobile.AddPicture;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopHJAdapter;

import nortetia.android.ui.PhotoVideo;

public class HuanJing	extends Activity implements View.OnClickListener{
    /**
     * Shop id from the intent, passed on to getShopPicture and to AddPicture.
     */
    private int sid=0;
    /**
     * Shop name, shown under the title and passed to AddPicture as its "title".
     */
    private String name="";
	/**
	 * Request code for PhotoVideo; the gallery pick uses 1238.
	 */
	private final static int TAKE_PHOTO_REQUEST_CODE = 1235;
	
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.sp_huanjing);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // The intent must carry extras; getExtras() returns null when it has none, which would
        // throw here.
        sid = this.getIntent().getExtras().getInt("sid");
        name = this.getIntent().getExtras().getString("name");
        TextView menu_title = (TextView) this.findViewById(R.id.menu_title);
        menu_title.setText("商户环境图片");	
    	TextView menu_share = (TextView) this.findViewById(R.id.menu_share);
        // The title bar's share button is reused as the add-picture button.
        menu_share.setBackgroundResource(R.drawable.menu_add_pic);
        TextView shop_name = (TextView) this.findViewById(R.id.shop_name);
        shop_name.setText(name);
        this.findViewById(R.id.menu_back).setOnClickListener(this);
        menu_share.setOnClickListener(this);
        //初始化View
        ShopHJAdapter adp=new ShopHJAdapter(this);
        Gallery gallery = (Gallery) this.findViewById(R.id.shop_hj);
        gallery.setAdapter(adp);
        // Category 0 is passed with the adapter, which receives the shop's pictures.
        Util.getShopPicture(sid,0,adp);
    }         
    
    

	public void onClick(View v) {        
		switch (v.getId()) {
        case R.id.menu_back:
        	// Runs the default back handling and then finishes explicitly.
        	super.onBackPressed();finish();
	        break;
        case R.id.menu_share://上传图片
    		// Uid 0 goes to login and a positive Uid opens the upload dialog; a negative Uid does
    		// nothing.
    		if(belvitec.mobile.Util.Uid==0){ //没有登陆用户
        	  startActivity(new Intent(this,belvitec.mobile.member.Login.class));
          	}
          	if(belvitec.mobile.Util.Uid>0){ //已经登陆 	
          		//弹出层操作 
         		final Dialog dlg = new Dialog(this, R.style.dialog);
           	    View layout = this.getLayoutInflater().inflate(R.layout.pop, null);
          		dlg.setContentView(layout); 
                ((TextView) layout.findViewById(R.id.pop_title)).setText("上传图片");
                ListView lv = (ListView) layout.findViewById(R.id.pop_listview);
                // Each option map's "name" value is shown in the pop_item text view.
                SimpleAdapter adp =  new SimpleAdapter(this,Util.getPictureForm(), R.layout.pop_item, new String[] { "name" },new int[] { R.id.pop_item_txt });            
                lv.setAdapter(adp);       
                Window window = dlg.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Dims the screen behind the dialog to 60 percent; the flag must be set for
                // dimAmount to take effect.
                lp.dimAmount=0.6f;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);          
                window.setAttributes(lp);     
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {	   		         
		 		    @SuppressWarnings("unchecked")
		 			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		                Map<String,String> map=(Map<String, String>) parent.getItemAtPosition(position); 
		                // The option's "catid" chooses the source; any other value just closes the
		                // dialog.
		                if(map.get("catid").equals("1")){
							Intent i = new Intent(HuanJing.this,PhotoVideo.class);
				               Bundle extras = new Bundle();
				                // PhotoVideo gets the app path plus "/Camera/" as its "path"
				                // extra.
				                String appPath=Util.getAppPath().concat("/Camera/");
				                extras.putString("path",appPath);
				                i.putExtras(extras);
				        	startActivityForResult(i,TAKE_PHOTO_REQUEST_CODE);
		                }else if(map.get("catid").equals("2")){
		                	Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		                	startActivityForResult(intent,1238);
		                }
		                // Closes the dialog after any option, whether or not an activity was
		                // started.
		                dlg.dismiss();
                     }
                }); 
                // The dialog's submit button only closes it.
                layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener() {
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
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    	// Cancelled or failed results are ignored.
	    	if(resultCode == Activity.RESULT_OK){
				Intent intent;
	    		switch (requestCode) {
				case TAKE_PHOTO_REQUEST_CODE:
	                //返回文件路径
			    	String file = data.getStringExtra("file"); 
               	    intent = new Intent(HuanJing.this,AddPicture.class);
               	    Bundle extras = new Bundle();
               	    extras.putInt("sid", sid);
               	    extras.putInt("albumid",0);
               	    extras.putInt("type",2);
               	    extras.putString("file",file);
               	    extras.putString("title",name);
               	    extras.putString("name",""); 
               	    intent.putExtras(extras);
                    this.startActivity(intent);	  			
	    			break;	
	    		case 1238:   
	                Uri selectedImage = data.getData();
	                String[] filePathColumn = { MediaStore.Images.Media.DATA }; 
	                // Turns the picked content URI into a file path through the DATA column. A pick
	                // that gives no row or no path is ignored.
	                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null); 
	                if (cursor == null) break;
	                String picturePath = null;
	                if (cursor.moveToFirst()) {
	                	int columnIndex = cursor.getColumnIndex(filePathColumn[0]); 
	                	if (columnIndex >= 0) picturePath = cursor.getString(columnIndex); 
	                }
	                cursor.close(); 
	                if (picturePath == null) break;
	                
	               	// Same extras as the camera branch, only the file path differs.
	               	intent = new Intent(HuanJing.this,AddPicture.class);
               	    extras = new Bundle();
               	    extras.putInt("sid", sid);
               	    extras.putInt("albumid",0);
               	    extras.putInt("type",2);
               	    extras.putString("file",picturePath);//获取相册图片路径
               	    extras.putString("title",name);
               	    extras.putString("name",""); 
               	    intent.putExtras(extras);
                     this.startActivity(intent);	
	             break;
	    	}
	    	}
	}
	   
	/**
	 * Reports the page to Baidu mobile statistics; paired with StatService.onPause.
	 */
	protected void onResume() {
		super.onResume();	
		StatService.onResume(this);
	}
    protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}    
}
