/*
 * Shows one coupon picture and lets the user copy it into the device's camera folder. onCreate
 * takes the "picture" path from the intent and passes SyncDownPicture the image view, the remote
 * address, the local file path under the app directory and a placeholder path, then attaches
 * multi-touch handling. The save button copies that same local file, and a missing file is
 * reported through the FileNotFoundException branch.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.ImageMulitPointTouch;
import nortetia.android.ui.SyncDownPicture;
import nortetia.android.util.Common;

/**
 * 优惠券图片
 * */
public class Info2 extends Activity implements OnClickListener {
	/**
	 * Path relative to both the app directory and the site root; its last segment names the saved
	 * copy.
	 */
	private String picture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.null_image);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		picture = getIntent().getExtras().getString("picture");
		
		((TextView)findViewById(R.id.menu_title)).setText("优惠券图片");
		// The share slot shows a download icon here and triggers the copy into the gallery.
		findViewById(R.id.menu_share).setBackgroundResource(R.drawable.ico_down);
		
		String filename = String.format(Locale.CHINA, "%s/%s",Util.getAppPath(),picture);
		ImageView img = (ImageView)findViewById(R.id.img);
		// MATRIX scaling draws the image through the view's image matrix instead of fitting it to
		// the view bounds.
		img.setScaleType(ImageView.ScaleType.MATRIX);
		new SyncDownPicture().task(img, String.format(Locale.CHINA, "http://www.food-portal.example/%s",picture), filename, String.format(Locale.CHINA, "%s/uploads/noimg.gif", Util.getAppPath()));
		new ImageMulitPointTouch(img,this);
		
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
			
		case R.id.menu_share:
			try {	
				 // The copy keeps only the part after the last "/", so "uploads/a/b.jpg" becomes
				 // "b.jpg"; with no slash, lastIndexOf gives -1 and the whole name is kept.
				 nortetia.java.util.Util.fileCopy(String.format(Locale.CHINA, "%s/%s", Util.getAppPath(),picture),String.format(Locale.CHINA, "%s/DCIM/Camera/%s", Common.getSDK(),picture.substring(picture.lastIndexOf("/")+1)));
				 Dialog.messageBox(this, "图片已下载到图库");
				 
				} catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to get its own message.
					Dialog.messageBox(this, "图片不存在");
				}catch (IOException e) {
				 Dialog.messageBox(this, "下载图片出错："+e.getMessage());
				}
			
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the statistics library records when this screen is visible.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
