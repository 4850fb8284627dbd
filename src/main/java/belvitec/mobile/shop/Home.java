/*
 * Shows the shop home screen: three grids list shop categories, the areas of the current city and
 * its hot business districts, and tapping an entry opens the shop List activity filtered by area
 * id ("aid") or category id ("catid"). init() fills the three adapters from Util, tagging every
 * entry map with "pid" 0, 1 or 2 so onItemClick knows which grid it came from. A timer posts a
 * message 500 ms after onCreate, and handleMessage answers it on the UI thread by showing the
 * bottom navigation popup. Choosing a new city in the City activity updates the static Util.city
 * and Util.cityname and reruns init(), and the back key asks for confirmation before leaving.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.HashMap;
import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.HomeGridViewAdapter;
import belvitec.mobile.ui.PopWin;

public class Home	extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,Handler.Callback {

    /**
     * Each adapter backs one grid (categories, areas, hot districts); init() clears and refills
     * all three.
     */
    private HomeGridViewAdapter adp1,adp2,adp3;  
    /**
     * Created in a field initializer, so the handler is bound to the looper of the thread building
     * the activity, the main thread; messages posted from the timer thread are therefore handled
     * on the UI thread.
     */
    private Handler myHandler = new Handler(this);
    /**
     * Stays false until the exit dialog's confirm button sets it, which lets the second
     * onBackPressed call reach the default back behaviour.
     */
    private boolean isExit = false; 
    public Home(){}     
    
    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
    	setContentView(R.layout.sp_home);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_home);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        //初始化View
        TextView user_city = (TextView) findViewById(R.id.user_city);
        user_city.setText(Util.cityname);
        GridView gv1 = (GridView) findViewById(R.id.review_b_c);
        GridView gv2 = (GridView) findViewById(R.id.review_b2_c);
        GridView gv3 = (GridView) findViewById(R.id.review_b3_c);
        this.adp1 = new HomeGridViewAdapter(this);
        this.adp2 = new HomeGridViewAdapter(this);
        this.adp3 = new HomeGridViewAdapter(this);
        gv1.setOnItemClickListener(this);
        gv2.setOnItemClickListener(this);
        gv3.setOnItemClickListener(this);
        gv1.setAdapter(this.adp1);
        gv2.setAdapter(this.adp2);
        gv3.setAdapter(this.adp3);
        // Must run after the adapters are created and attached, because init() writes straight
        // into them.
        init();
        //显示导航窗口
        java.util.Timer timer = new java.util.Timer();  
        // The task runs on the Timer's own background thread, which must not touch views, so it
        // only posts a message with arg1 = 1; the 500 ms delay gives the activity window time to
        // attach before showAtLocation, which needs a window token.
        java.util.TimerTask task = new java.util.TimerTask() {
            public void run() {
                   Message msg = new Message();	       
                   msg.arg1 = 1;
            	   myHandler.sendMessage(msg);
            }
        };
        timer.schedule(task,500);
        
        EditText menu_title = (EditText) findViewById(R.id.menu_title);
		menu_title.setHint("点击这里搜索商户");
		// Not focusable, so a tap opens no keyboard and instead reaches onClick, which starts
		// SearchShop.
		menu_title.setFocusable(false);
        menu_title.setOnClickListener(this);
        findViewById(R.id.user_city).setOnClickListener(this);
        findViewById(R.id.ico_fj).setOnClickListener(this);
        findViewById(R.id.ico_yyy).setOnClickListener(this);
        findViewById(R.id.ico_tj).setOnClickListener(this);
        
        
    }
    
    /**
     * arg1 1 shows the navigation popup; arg1 11 carries a map in obj and opens the List activity
     * for that area. Returning false lets the Handler run its own handleMessage afterwards.
     */
    public boolean handleMessage(Message msg) {
    	switch(msg.arg1){
    	    case 1:
  	         LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
  	         View menuView = mLayoutInflater.inflate(R.layout.menu_bottom, null);    
  	         ImageView nav_zshi = (ImageView) menuView.findViewById(R.id.nav_zshi);
  	         // The shop item of the navigation bar gets its highlighted image, marking this screen
  	         // as the current one.
  	         nav_zshi.setImageResource(R.drawable.nav_zsh02);

  	       // Navigation taps go to this activity's onClick, which starts the matching section.
  	       menuView.findViewById(R.id.nav_zyh).setOnClickListener(this);
  	       menuView.findViewById(R.id.nav_zms).setOnClickListener(this);
  	       menuView.findViewById(R.id.nav_my).setOnClickListener(this);
  	       menuView.findViewById(R.id.nav_more).setOnClickListener(this);
  	         final PopupWindow mPopupWindow = new PopupWindow(menuView,
  		        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);   
  	         // Full width and wrap-content height, anchored at the bottom of the window that holds
  	         // R.id.shop.
  	         mPopupWindow.showAtLocation((View) this.findViewById(R.id.shop), Gravity.BOTTOM, 0, 0);  
    	    break;
    	    case 11:
	        	
	        	// The map supplies "aid", "name" and "bname"; when name is "不限" the label falls
	        	// back to bname, e.g. name "不限", bname "Downtown" gives aidname "Downtown".
	        	@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String, String>) msg.obj;
	            Intent intent = new Intent(Home.this,belvitec.mobile.shop.List.class);
	            intent.putExtra("order", "0");
	            intent.putExtra("aid", map.get("aid"));
	            intent.putExtra("aidname", map.get("name").equals("不限") ? map.get("bname") : map.get("name"));
	            intent.putExtra("catid", "0");
	            startActivity(intent);
    	    break;
		}
    	return false;
    }
    
    /**
     * The entry's "pid", set in init(), picks the filter: 0 sends a category with aid "0", 1 and 2
     * send an area with catid "0". For example an area entry {aid "5", name "East"} starts List
     * with aid "5", aidname "East", catid "0". A pid other than 0, 1 or 2 starts List with only
     * order set.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
    	@SuppressWarnings("unchecked") 
		Map<String,String> map = (Map<String, String>) parent.getItemAtPosition(position);
	    String pid = map.get("pid");   
	    Intent intent = new Intent(Home.this,belvitec.mobile.shop.List.class);   
	    intent.putExtra("order", "0");
	    if(pid.equals("0")){
	    	intent.putExtra("aid", "0");
	    	intent.putExtra("catid", map.get("catid"));
	    	intent.putExtra("catname", map.get("name"));
	    }else if(pid.equals("1")){
	        intent.putExtra("aid", map.get("aid"));
	        intent.putExtra("catid", "0");
	        intent.putExtra("aidname", map.get("name"));
	    }else if(pid.equals("2")){
	    	String aid = map.get("aid");
	    	// aid "0" in the hot-district grid is the trailing "全部商区..." entry; instead of opening
	    	// List it shows the area picker, handing it myHandler, and returns before
	    	// startActivity.
	    	if(aid.equals("0")){
	    		PopWin.showSelectArea(this, myHandler, R.id.user_city);
	    		return;
	    	}
	    	intent.putExtra("aid", aid);
	    	intent.putExtra("aidname", map.get("name"));
	    	intent.putExtra("catid", "0");
	    }	    
	    startActivity(intent);  	    
	 }
    
    public void onClick(View v) {        
    	Intent intent;
    	switch (v.getId()) {
    	case R.id.ico_fj:
    		startActivity(new Intent(this,belvitec.mobile.shop.FuJin.class));
    		break;
    	case R.id.ico_yyy:
    		startActivity(new Intent(this,belvitec.mobile.SearchShop.class));   		
    		break;    	
    	case R.id.ico_tj:
    		startActivity(new Intent(this,belvitec.mobile.shop.GJSearch.class));
    		break;
        case R.id.nav_zms :
        	startActivity(new Intent(this,belvitec.mobile.meishi.Home.class));
    		break;   		 
		case R.id.nav_zyh:
			startActivity(new Intent(this,belvitec.mobile.coupon.Home.class));
			break;
		case R.id.nav_my:
			// Uid 0 opens login and a positive Uid opens the member home; a negative Uid opens
			// neither.
			if(belvitec.mobile.Util.Uid==0){ //没有登陆用户
	      	  startActivity(new Intent(this,belvitec.mobile.member.Login.class));
	        }
	        if(belvitec.mobile.Util.Uid>0){ //已经登陆
	      	  startActivity(new Intent(this,belvitec.mobile.member.Home.class));
	        }
    		break;	
    	case R.id.nav_more:  
	          startActivity(new Intent(this,belvitec.mobile.more.Home.class));
	          break;
    	case R.id.user_city: //快速城市选择   
    		intent = new Intent(this,belvitec.mobile.City.class);
    		intent.putExtra("pid", 0);
    		intent.putExtra("level", 1);
    		// Request code 1234 is matched in onActivityResult to take the picked city.
    		startActivityForResult(intent, 1234); 
    		break;
    	case R.id.menu_title:
    		startActivity(new Intent(this,belvitec.mobile.SearchShop.class));
    		break;	        
	    }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	switch (requestCode) {
		case 1234://切换了城市			
	       if (resultCode == Activity.RESULT_OK) {
	       	   // Falls back to city id 1 when the result has no "cid".
	       	   belvitec.mobile.Util.city=data.getIntExtra("cid", 1);
	       	   belvitec.mobile.Util.cityname=data.getStringExtra("name");
	           TextView city = (TextView) this.findViewById(R.id.user_city);
	           city.setText(data.getStringExtra("name"));
	           // Rebuilds all three grids for the new city, since area and hot-district lists
	           // depend on Util.city.
	           this.init();
	       }
		 	break;
		}
	 }
    
    protected void onResume() {
		super.onResume();	
		// Reports the page to Baidu mobile statistics; paired with StatService.onPause below.
		StatService.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	
	/**
	 * The first press only shows a dialog; "退出" sets isExit and calls onBackPressed again, which
	 * now takes the else branch. "取消" leaves isExit false, so the next press asks again.
	 */
	public void onBackPressed() {
		if (!isExit) {
			new AlertDialog.Builder(this)
			.setTitle("操作提示")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(String.format("确定退出%s吗？", getString(R.string.app_name)))
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {					
						isExit = true;
						onBackPressed(); 
					}}).setNegativeButton("取消", null).show();		
		} else {
			super.onBackPressed();
		}
	}    
	
    
    /**
     * Entries taken from Util's lists are the returned map objects themselves, so "pid" is written
     * into those maps.
     */
    private void init(){
    	//全部分类
    	adp1.clear();
    	adp2.clear();
    	adp3.clear();
    	// A leading "全部" entry with catid "0" lets the user list shops of every category.
    	Map<String,String> map = new HashMap<String,String>();
    	map.put("name", "全部");
    	map.put("catid", "0");
    	map.put("aid", "0");
    	map.put("pid", "0");
    	adp1.addObject(map);
    	java.util.List<Map<String,String>> list = belvitec.mobile.Util.getShopCatid(); 
    	for(int i=0;i<list.size();i++){
    		map = list.get(i);      		
    		map.put("pid", "0");    				
    		adp1.addObject(map); 					
    	}
    	//全部区域
    	map = new HashMap<String,String>();
    	map.put("aid", "0");
    	map.put("pid", "1");
    	map.put("name","全部");
    	adp2.addObject(map);       	    
    	list = belvitec.mobile.Util.getAreaList(belvitec.mobile.Util.city); 
    	for(int i=0;i<list.size();i++){
    		map = list.get(i);   
    		map.put("pid", "1");    				
    		adp2.addObject(map); 					
    	}
    	//热门商区
    	list = belvitec.mobile.Util.getHotAreaList(belvitec.mobile.Util.city);
    	// With no hot districts the section is hidden and adp3 stays empty, skipping the trailing
    	// "全部商区..." entry; nothing here makes the section visible again.
    	if(list.size()<1){
    		findViewById(R.id.area).setVisibility(View.GONE);
    		return;
    	}
    	for(int i=0;i<list.size();i++){
    		map = list.get(i); 
    		map.put("pid", "2");  
    		adp3.addObject(map); 					
    	} 
    	// Added last with aid "0", which onItemClick turns into opening the area picker.
    	map = new HashMap<String,String>();
    	map.put("aid", "0");
    	map.put("pid", "2");
    	map.put("name","全部商区...");
    	adp3.addObject(map); 	    	  	  
    }
}
