/*
 * Home screen for food listings whose three grids are filled by init with categories, areas of the
 * current city and hot areas. Each item is tagged with pid 0, 1 or 2, so onItemClick knows which
 * filter to pass to List. A timer posts message 1 after 500 ms, and handleMessage then shows the
 * bottom navigation popup, whose buttons route back into onClick. Choosing a city through City
 * (request 1234) updates Util.city and Util.cityname and rebuilds the grids through init.
 */
package belvitec.mobile.meishi;

import android.app.Activity;
import android.content.Context;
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
import java.util.Timer;
import java.util.TimerTask;

import belvitec.mobile.City;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.HomeGridViewAdapter;
import belvitec.mobile.member.Login;
import belvitec.mobile.ui.PopWin;

public class Home extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,Handler.Callback {
	/**
	 * Receives messages from the timer thread and from PopWin and handles them on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	// Set in onDestroy, so a timer message that comes later shows nothing on the gone window.
	private boolean destroyed = false;
	/**
	 * adp1 holds categories, adp2 areas and adp3 hot areas; init clears and refills all three.
	 */
	private HomeGridViewAdapter adp1,adp2,adp3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//启用自定义标题
		this.setContentView(R.layout.meishi_home);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_home);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		TextView user_city = (TextView) this.findViewById(R.id.user_city);
		user_city.setText(Util.cityname);
		
		GridView gv1 = (GridView)findViewById(R.id.review_b_c);
        GridView gv2 = (GridView)findViewById(R.id.review_b2_c);
        GridView gv3 = (GridView)findViewById(R.id.review_b3_c);
		adp1 = new HomeGridViewAdapter(this);
		adp2 = new HomeGridViewAdapter(this);
		adp3 = new HomeGridViewAdapter(this);
        
        gv1.setOnItemClickListener(this);
        gv2.setOnItemClickListener(this);
        gv3.setOnItemClickListener(this);
        gv1.setAdapter(adp1);
        gv2.setAdapter(adp2);
        gv3.setAdapter(adp3);
        //初始化数据
        init();
        //添加底部菜单
        new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread, so it only posts message 1 and the popup is
				// built later on the UI thread in handleMessage.
				Message msg = new Message();
				msg.arg1=1;
				myHandler.sendMessage(msg);
			}
        }, 500); 
        
        EditText menu_title = (EditText)this.findViewById(R.id.menu_title);
        menu_title.setHint("点击这里搜索美食");
        // Not focusable, so a tap goes to onClick and opens Search instead of the keyboard.
        menu_title.setFocusable(false);//不获取焦点
        menu_title.setOnClickListener(this);
        this.findViewById(R.id.user_city).setOnClickListener(this);
        this.findViewById(R.id.ico_fj).setOnClickListener(this);
        this.findViewById(R.id.ico_yyy).setOnClickListener(this);
        this.findViewById(R.id.ico_tj).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.nav_zsh:
			super.onBackPressed();
			finish();
			break;
		case R.id.nav_zyh:
			startActivity(new Intent(this, belvitec.mobile.coupon.Home.class));
			finish();
			break;//优惠券
		case R.id.nav_my:
			// Uid 0 opens Login and a positive Uid opens the member home; the checks are separate,
			// so a negative Uid opens neither but the page still finishes.
			if(Util.Uid==0) startActivity(new Intent(this,Login.class));
			if(Util.Uid >0) startActivity(new Intent(this,belvitec.mobile.member.Home.class));
			finish();
			break;//我
		case R.id.nav_more:
			startActivity(new Intent(this,belvitec.mobile.more.Home.class));
			finish();
			break;//更多
		case R.id.user_city:
			Intent ia = new Intent(this,City.class);  
            ia.putExtra("pid", 0);
            ia.putExtra("level", 1);
			// The request code 1234 is matched in onActivityResult.
			this.startActivityForResult(ia, 1234);
			break;//选择城市
		case R.id.menu_title://搜索内容
			startActivity(new Intent(this, Search.class));
			break;
		case R.id.ico_fj://附近美食
			startActivity(new Intent(this, FuJin.class));
			break;
		case R.id.ico_yyy://美食搜索
			startActivity(new Intent(this, Search.class));
			break;
		case R.id.ico_tj://最新推荐
			startActivity(new Intent(this, TuiJian.class));
			break;
		}
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if(requestCode==1234 && resultCode==Activity.RESULT_OK){
        	// Falls back to city id 1 when the result carries no cid.
        	Util.city=data.getIntExtra("cid",1);
        	Util.cityname=data.getStringExtra("name");
	        TextView user_city = (TextView) this.findViewById(R.id.user_city);
			user_city.setText(data.getStringExtra("name"));
			// Rebuilds all three grids, so the area and hot-area lists follow the new city.
			init();
        }
    } 
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
		case 1://底部
			if(destroyed) break;//本页已销毁时不再弹出菜单
			LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuView = mLayoutInflater.inflate(R.layout.menu_bottom, null);
			ImageView home_ico = (ImageView)menuView.findViewById(R.id.nav_zmsi);
			home_ico.setImageResource(R.drawable.nav_zms02);
			menuView.findViewById(R.id.nav_zsh).setOnClickListener(this);
			menuView.findViewById(R.id.nav_zyh).setOnClickListener(this);
			menuView.findViewById(R.id.nav_my).setOnClickListener(this);
			menuView.findViewById(R.id.nav_more).setOnClickListener(this);
			
			// Full width and content height, anchored to the bottom of the meishi view.
			PopupWindow mPopupWindow = new PopupWindow(menuView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			mPopupWindow.showAtLocation((View) this.findViewById(R.id.meishi), Gravity.BOTTOM, 0, 0);
			break;
		// A map carrying aid opens List filtered to that area with no category.
		case 11:
			@SuppressWarnings("unchecked")
			Map<String,String> map1 = (Map<String,String>)msg.obj;
			Intent intent = new Intent(this, List.class);
			intent.putExtra("order", "0");
			intent.putExtra("aid", map1.get("aid"));
			intent.putExtra("catid", "0");
			startActivity(intent);
			break;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
		// pid tells which grid the item came from: "0" category, "1" area, "2" hot area.
		String pid = map.get("pid");
		Intent intent = new Intent(this, List.class);
		intent.putExtra("order", "0");
		if(pid.equals("0")){
			intent.putExtra("aid", "0");
			intent.putExtra("catid", map.get("catid"));
		}else if(pid.equals("1")){
			intent.putExtra("aid", map.get("aid"));
			intent.putExtra("catid", "0");
		}else if(pid.equals("2")){
			String aid = map.get("aid");
			// The hot-area "all" entry (aid "0") opens the area picker with this handler instead
			// of List.
			if(aid.equals("0")){
				PopWin.showSelectArea(this, this.myHandler, R.id.user_city);
				return;
			}
			intent.putExtra("aid", aid);
			intent.putExtra("catid", "0");
		}
		// An unknown pid still opens List with only order set.
		startActivity(intent);
	}
	
	@Override  
	protected void onResume() {  
	    super.onResume();  
	    StatService.onResume(this);  
	}  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked in handleMessage case 1.
		destroyed = true;
	}
	@Override  
    protected void onPause() {  
        super.onPause();  
        StatService.onPause(this);  
    }  
	
	private void init(){
		adp1.clear();
		adp2.clear();
		adp3.clear();
		
		Map<String,String> map1 = new HashMap<String, String>();
		map1.put("name", "全部");
		map1.put("catid", "0");
		map1.put("aid", "0");
		map1.put("pid", "0");
		adp1.addObject(map1);
		// The loop writes pid into the maps returned by Util.getShopCatid, changing them in place.
		java.util.List<Map<String,String>> list1 = Util.getShopCatid();
		for(int j=0;j<list1.size();j++){
			Map<String,String> map=list1.get(j);
			map.put("pid", "0");
			adp1.addObject(map);
		}
		
		Map<String,String> map2 = new HashMap<String, String>();
		map2.put("aid", "0");
		map2.put("pid", "1");
		map2.put("name", "全部");
		adp2.addObject(map2);
		// The first entry is "全部" with aid "0", followed by the city's areas tagged pid "1".
		java.util.List<Map<String,String>> list2 = Util.getAreaList(Util.city);
		for(int j=0;j<list2.size();j++){
			Map<String,String> map=list2.get(j);
			map.put("pid", "1");
			adp2.addObject(map);
		}
		
		java.util.List<Map<String,String>> list3 = Util.getHotAreaList(Util.city);
		// Hot areas get their "all" entry appended last, after the list. When there are none, the
		// whole hot-area section is hidden, and it shows again for a city that has some.
		if(list3.size()>=1){
			this.findViewById(R.id.area).setVisibility(View.VISIBLE);
			for(int j=0;j<list3.size();j++){
				Map<String,String> map=list3.get(j);
				map.put("pid", "2");
				adp3.addObject(map);
			}
			Map<String,String> map3 = new HashMap<String, String>();
			map3.put("aid", "0");
			map3.put("pid", "2");
			map3.put("name", "全部商区...");
			adp3.addObject(map3);
		}else{
			//没有热点商区
			this.findViewById(R.id.area).setVisibility(View.GONE);
		}
	}

}
