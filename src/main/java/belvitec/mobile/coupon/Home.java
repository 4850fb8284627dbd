/*
 * Runs the coupon home screen: a category grid, an area grid, a city picker, a search field,
 * shortcut icons, and a bottom navigation popup shown 500 ms after creation through the handler.
 * init fills both grids with an "all" entry plus the lists from Util, tagging every entry with pid
 * "0" for categories or "1" for areas. onItemClick reads that tag to decide whether to pass catid
 * or aid to List. Picking a city through City (request 1234) updates Util.city and Util.cityname
 * and runs init again. Clicks on the popup's tabs go through the same onClick as the screen's own
 * buttons.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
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

/**
 * 优惠页面
 *
 */
public class Home extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,Handler.Callback
{
	/**
	 * Both grids share one onItemClick; each entry's pid tells which grid it came from.
	 */
	private HomeGridViewAdapter categoryAdapter,areaAdapter;
	private Handler myHandler = new Handler(this);
	/**
	 * Set in onDestroy, so a timer message that arrives later shows no popup on the gone window.
	 */
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_home);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_home);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      		  				 WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		((TextView) findViewById(R.id.user_city)).setText(Util.cityname);
        GridView categoryGrid = (GridView) findViewById(R.id.review_b_c);
        GridView areaGrid = (GridView) findViewById(R.id.review_b2_c);
        categoryAdapter = new HomeGridViewAdapter(this);
        areaAdapter = new HomeGridViewAdapter(this);
        categoryGrid.setOnItemClickListener(this);   
        areaGrid.setOnItemClickListener(this);   
        categoryGrid.setAdapter(categoryAdapter);
        areaGrid.setAdapter(areaAdapter);
        this.init();
        // The timer thread only posts message 1; the popup is built on the UI thread.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run() 
            {
                Message msg = new Message();
                msg.arg1 = 1;
                myHandler.sendMessage(msg);    		
            }
        }, 500);
        EditText menu_title = (EditText) findViewById(R.id.menu_title);
        menu_title.setHint("点击这里搜索优惠券");
        // Not focusable, so a tap opens Search instead of the keyboard.
        menu_title.setFocusable(false);
        menu_title.setOnClickListener(this);
        findViewById(R.id.user_city).setOnClickListener(this);        
        findViewById(R.id.ico_fj).setOnClickListener(this);
        findViewById(R.id.ico_yyy).setOnClickListener(this);
        findViewById(R.id.ico_tj).setOnClickListener(this);
	}
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.user_city:
				Intent intent = new Intent(this,City.class);
				intent.putExtra("pid", 0);
				intent.putExtra("level", 1);
				// 1234 is the request code that onActivityResult checks.
				startActivityForResult(intent,1234);
				break;
			case R.id.menu_title:
				startActivity(new Intent(this,Search.class));
				break;
			case R.id.ico_fj:
				startActivity(new Intent(this,FuJin.class));
				break;
			case R.id.ico_yyy:
				// intent is declared in the user_city case; the switch body is one scope, so later
				// cases reuse it by assignment.
				intent = new Intent(this,List.class);
				intent.putExtra("aid", 0);
				intent.putExtra("catid", 0);
				intent.putExtra("order", 2);
				intent.putExtra("title", "最热优惠");		
				startActivity(intent);
				break;
			case R.id.ico_tj:
				intent = new Intent(this,List.class);
				intent.putExtra("aid", 0);
				intent.putExtra("catid", 0);
				intent.putExtra("order", 0);
				intent.putExtra("title", "全城优惠");		
				startActivity(intent);
				break;

			// These ids belong to the popup views wired up in handleMessage.
			case R.id.nav_zsh:
				super.onBackPressed();
				finish();
				break;
			case R.id.nav_zms:
				startActivity(new Intent(this,belvitec.mobile.meishi.Home.class));
				finish();
				break;
			case R.id.nav_my:
				// A Uid of 0 opens Login, a positive Uid opens the member home, and a negative Uid
				// opens neither; every case ends by finishing this screen.
				if(Util.Uid == 0)
				{
					startActivity(new Intent(this,Login.class));
				}
				if(Util.Uid > 0)
				{
					startActivity(new Intent(this,belvitec.mobile.member.Home.class));
				}
				finish();
				break;
			case R.id.nav_more:
				startActivity(new Intent(this,belvitec.mobile.more.Home.class));
				finish();
				break;
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == 1234 && resultCode == Activity.RESULT_OK)
		{
			// Falls back to city 1 when the result carries no cid.
			Util.city = data.getIntExtra("cid", 1);
			Util.cityname = data.getStringExtra("name");
			((TextView) findViewById(R.id.user_city)).setText(data.getStringExtra("name"));
			// Rebuilds both grids, so the area grid now lists the areas of the new city.
			this.init();
		}
	}
	public boolean handleMessage(Message msg) 
	{
		switch(msg.arg1)
		{
			case 1:
				// Once the activity is destroyed, a late timer message builds nothing.
				if(destroyed) break;
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
				View menuView = inflater.inflate(R.layout.menu_bottom,null);
				ImageView nav_zyhi = (ImageView)menuView.findViewById(R.id.nav_zyhi);
				// Highlights the coupon tab in the shared bottom bar.
				nav_zyhi.setImageResource(R.drawable.nav_zyh02);
				menuView.findViewById(R.id.nav_zsh).setOnClickListener(this);
				menuView.findViewById(R.id.nav_zms).setOnClickListener(this);
				menuView.findViewById(R.id.nav_my).setOnClickListener(this);
				menuView.findViewById(R.id.nav_more).setOnClickListener(this);
		        PopupWindow popup = new PopupWindow(menuView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		        popup.showAtLocation( (View) findViewById(R.id.youhui),Gravity.BOTTOM,0, 0);
				break;
		}
		return false;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);		
		Intent intent = new Intent(this,List.class);			
		String pid = map.get("pid");
		// init gives every entry pid "0" or "1"; any other value would start List with none of
		// these extras.
		if(pid.equals("0"))
		{
			intent.putExtra("aid", 0);
			// catid is a string in the map; a non-numeric value throws NumberFormatException.
			intent.putExtra("catid", Integer.parseInt(map.get("catid")));
			intent.putExtra("order", 0);
			intent.putExtra("title", "全城优惠");				
		}
		else if(pid.equals("1"))
		{
			intent.putExtra("aid", Integer.parseInt(map.get("aid")));
			intent.putExtra("catid", 0);
			intent.putExtra("order", 0);
			intent.putExtra("title", "全城优惠");	
		}				
		startActivity(intent);			
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyed = true;
	}
	@Override
    protected void onResume() 
	{
        super.onResume();
        StatService.onResume(this);
    }
	@Override
    protected void onPause() 
    {
        super.onPause();
        StatService.onPause(this);
    }
	
	private void init()
	{
		// Cleared first so that running init again after a city change does not duplicate entries.
		categoryAdapter.clear();
		areaAdapter.clear();
		Map<String,String> map = new HashMap<String,String>();
		map.put("name", "全部");
		map.put("catid", "0");
		map.put("aid", "0");
		map.put("pid", "0");
		categoryAdapter.addObject(map);
		java.util.List<Map<String,String>> list = Util.getShopCatid();
		for(int i=0;i<list.size();i++)
		{
			map = list.get(i);
			// pid is written into the maps that Util returned.
			map.put("pid", "0");
			categoryAdapter.addObject(map);
		}	
		map = new HashMap<String,String>();
		map.put("aid", "0");
		map.put("pid", "1");
		map.put("name", "全部");
		areaAdapter.addObject(map);
		// Areas are loaded for the current Util.city, which the city picker updates before calling
		// init.
		list = Util.getAreaList(Util.city);
		for(int i=0;i<list.size();i++)
		{
			map = list.get(i);
			map.put("pid", "1");
			areaAdapter.addObject(map);
		}		
	}
}
