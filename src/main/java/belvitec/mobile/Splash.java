/*
 * Startup screen that sets the shared database path, prepares local data on first run, and then
 * either shows an image sequence or moves on to Home. When the database file is missing, it copies
 * the bundled database and a placeholder image out of the app resources and fills the gallery with
 * four upgrade images, the last one flagged as the end. Otherwise it starts the update check,
 * shows one splash image and opens Home after three seconds. A background history service is
 * started in both cases.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Gallery;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import belvitec.mobile.adapter.SplashAdapter;
import belvitec.mobile.shop.Home;
import belvitec.mobile.system.ServerHistory;

import nortetia.android.net.AutoUpdate;
import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;

/**
 * 启动屏
 *
 */
public class Splash extends Activity {
	/**
	 * Delay in milliseconds before Home opens on a normal start.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;   //延迟三秒

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);

	    // Util.dbfile is shared state that other screens, such as the shop search, read when they
	    // open the database; it must be set before anything below uses it.
	    Util.dbfile=String.format("%s/belvitec.db",Util.getAppPath());
	    
		// Without a network only a message is shown, and startup continues.
		if(Common.readNetWorkState(this)==false){
			Dialog.messageBox(this, "当前网络不可用，请检查网络设置。");
		}
		final SplashAdapter adapter=new SplashAdapter(this);
	    Gallery gallery=(Gallery)findViewById(R.id.splash);
	    gallery.setAdapter(adapter);
	    
	    // A missing database file marks a first run; mkdir creates only the last directory level,
	    // so the parent of the app path must already exist.
	    if(!(new File(Util.dbfile).exists())){
	    	if(!(new File(Util.dbfile).getParentFile().exists())){
	    		new File(Util.dbfile).getParentFile().mkdir();
	    	}
	    	try {
				// Shop lists show the placeholder copied here for any thumbnail that is not yet
				// stored locally.
				Sqlite3.exportRresourceToSD(this, R.raw.belvitec, Util.dbfile);
				Sqlite3.exportRresourceToSD(this, R.drawable.noimg, String.format("%s/uploads/noimg.gif",Util.getAppPath()));
			} catch (FileNotFoundException e) {
				Dialog.messageBox(this, e.getMessage());
			} catch (IOException e) {
				Dialog.messageBox(this, e.getMessage());
			}
	    	// This branch schedules no move to Home; the gallery only receives the upgrade images.
	    	getHomePicList(2,adapter);
	    }else{
	    	// Existing install: check for updates, show the single splash image and open Home
	    	// after SPLASH_DISPLAY_LENGTH.
	    	new AutoUpdate(this,Util.version,R.layout.notify_content,R.id.notify_Bar1).start();
	    	getHomePicList(1,adapter);
		    new Handler().postDelayed(new Runnable(){			
		        public void run() {
		        	Intent mainIntent = new Intent(Splash.this,Home.class);
					Splash.this.startActivity(mainIntent);
					// Finishing removes the splash screen, so Back from Home does not return to
					// it.
					Splash.this.finish();			
		        }			
		    }, SPLASH_DISPLAY_LENGTH);  
	    }
	    // Started on every launch, whichever branch ran.
	    startService(new Intent(this, ServerHistory.class));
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
	  
	  private void getHomePicList(int mode,SimpleAdapter adapter){
	        if(mode==1){
	        	String shs=ContentResolver.SCHEME_ANDROID_RESOURCE.concat("://").concat(getResources().getResourcePackageName(R.drawable.splash)).concat("/").concat(getResources().getResourceTypeName(R.drawable.splash)).concat("/").concat(getResources().getResourceEntryName(R.drawable.splash));
		        Map<String,String> pics=new HashMap<String,String>();
			    pics.put("src", shs);
			    pics.put("end", "0");
			    adapter.addObject(pics);
	        }else if(mode==2){
	        	Map<String,String> pics=new HashMap<String,String>();
			    String shs=ContentResolver.SCHEME_ANDROID_RESOURCE.concat("://").concat(getResources().getResourcePackageName(R.drawable.upgrade_0)).concat("/").concat(getResources().getResourceTypeName(R.drawable.upgrade_0)).concat("/").concat(getResources().getResourceEntryName(R.drawable.upgrade_0));
			    pics.put("src", shs);
			    pics.put("end", "0");
			    adapter.addObject(pics);
			    
			    Map<String,String> pics1=new HashMap<String,String>();
			    shs=ContentResolver.SCHEME_ANDROID_RESOURCE.concat("://").concat(getResources().getResourcePackageName(R.drawable.upgrade_1)).concat("/").concat(getResources().getResourceTypeName(R.drawable.upgrade_1)).concat("/").concat(getResources().getResourceEntryName(R.drawable.upgrade_1));
			    pics1.put("src", shs);
			    pics1.put("end", "0");
			    adapter.addObject(pics1);
			    
			    Map<String,String> pics2=new HashMap<String,String>();
			    shs=ContentResolver.SCHEME_ANDROID_RESOURCE.concat("://").concat(getResources().getResourcePackageName(R.drawable.upgrade_2)).concat("/").concat(getResources().getResourceTypeName(R.drawable.upgrade_2)).concat("/").concat(getResources().getResourceEntryName(R.drawable.upgrade_2));
			    pics2.put("src", shs);
			    pics2.put("end", "0");
			    adapter.addObject(pics2);
			    
			    Map<String,String> pics3=new HashMap<String,String>();
			    shs=ContentResolver.SCHEME_ANDROID_RESOURCE.concat("://").concat(getResources().getResourcePackageName(R.drawable.upgrade_3)).concat("/").concat(getResources().getResourceTypeName(R.drawable.upgrade_3)).concat("/").concat(getResources().getResourceEntryName(R.drawable.upgrade_3));
			    pics3.put("src", shs);
			    pics3.put("end", "1");
			    adapter.addObject(pics3);
	        }
	    }
}
