/*
 * Shows a horizontal gallery of nearby coupons fetched from the server for the stored coordinates
 * and city, and keeps a local copy of each coupon and its shop in SQLite. onCreate builds the
 * custom title bar and the gallery, then starts three things: a timer that posts message 1 after
 * 500 ms, a background fetch, and Baidu location updates. Message 1 builds a bottom popup showing
 * the saved address. The fetch thread posts each parsed item to the UI-thread handler as message 2
 * and writes rows through its own connection. Network location fixes update the popup text and the
 * address row in sc_config.
 */
package belvitec.mobile.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.YouHui2Adapter;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 附近优惠列表
 *
 */
public class FuJin2 extends Activity implements View.OnClickListener,Handler.Callback,AdapterView.OnItemClickListener
{
	
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there; the timer
	 * task and the fetch thread touch views only by sending to it.
	 */
	private Handler myHandler = new Handler(this);
	private YouHui2Adapter adapter;
	private LocationClient mLocationClient = null;	
	private BDLocationListener myListener = new MyLocationListener();	
	/**
	 * Used on the UI thread by the popup and the location listener, and closed in onDestroy; the
	 * fetch thread opens its own connection.
	 */
	private Sqlite3 db = new Sqlite3(Util.dbfile);
	/**
	 * Index 0 is sent as lat and index 1 as lng; it must be filled before getData runs.
	 */
	private double[] local;
	private int page = 1,pagesize = 10;
    /**
     * Stays null until message 1 builds the popup; the location listener checks for null before
     * writing into it.
     */
    private View menuView;
	/**
	 * Set in onDestroy, so a timer message that arrives later builds no popup on the gone window
	 * and reads no closed db.
	 */
	private boolean destroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.yh_list2);		
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_shopinfo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      		  				 WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		// Read before getData is called, because the fetch thread indexes this array.
		local = Location.getBaiDuLocation(this);		
        ((TextView) findViewById(R.id.menu_title)).setText("附近优惠");      
        findViewById(R.id.menu_share).setBackgroundResource(R.drawable.ico_list02);        
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.bar1).setVisibility(View.GONE);
        
        adapter = new YouHui2Adapter(this);	        
        Gallery gallery = (Gallery) findViewById(R.id.splash);        
        gallery.setAdapter(adapter);	        
        gallery.setOnItemClickListener(this);      
        // The task runs on the timer's own thread, so it only posts message 1; the popup is then
        // built on the UI thread 500 ms after creation.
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
        this.getData();
        
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");//返回的定位结果包含地址信息
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
        option.disableCache(true);//禁止启用缓存定位
        option.setPoiNumber(5);	//最多返回POI个数   
        option.setPoiDistance(1000); //poi查询距离
        option.setPoiExtraInfo(true); //是否需要POI的电话和地址等详细信息        
        mLocationClient.setLocOption(option);
        // With a scan span of 5000 ms, fixes keep arriving every five seconds while the client
        // runs, and each network fix rewrites the stored address.
        mLocationClient.start();
    	// Asks for a live fix when a network is present, otherwise for an offline one.
    	if(Common.readNetWorkState(this))
    	{
    		mLocationClient.requestLocation();
    	}
    	else
    	{   		
    		mLocationClient.requestOfflineLocation();
    	}
	}
	@Override
	public void onDestroy()
	{		
		super.onDestroy();		
		// Set before the db closes, so a message 1 still queued skips the db read.
		destroyed = true;
		db.close();
        if (mLocationClient != null && mLocationClient.isStarted())
        {
        	mLocationClient.stop();
        	mLocationClient = null;
        }
	}
	/**
	 * 处理信息
	 */
	public boolean handleMessage(Message msg) 
	{		
		switch(msg.arg1)
		{
			case 1:
				if(destroyed) break;
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
				menuView = inflater.inflate(R.layout.menu_location,null);				
		        ((TextView) menuView.findViewById(R.id.menu_local_text)).setText(db.getRow("select c_value from sc_config where c_key='address'",0));
		        PopupWindow popup = new PopupWindow(menuView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);				             
				popup.showAtLocation( (View) findViewById(R.id.list1),Gravity.BOTTOM,0, 0);
				break;
			case 2:
				// msg.obj is the map built in getData, one per JSON item, appended in server
				// order.
				adapter.addObject((Map<String,String>)msg.obj);
				break;
			case 3:
				Dialog.messageBox(this,"后面没有了");
				break;
		}		
		// Returning false lets the Handler's own handleMessage run as well, which does nothing on
		// a plain Handler.
		return false;
	}	
	/**
	 * 按钮事件
	 */
	public void onClick(View v) 
    {		
		switch(v.getId())
		{
			case R.id.menu_back:
				super.onBackPressed();
				finish();
				break;
			case R.id.menu_share:
				// Switches to the FuJin screen and finishes this one, so the two screens do not
				// pile up on the back stack.
				startActivity(new Intent(this,FuJin.class));
				finish();
				break;
		}
	}
	
	/**
	 * 点击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) 
	{
		Map<String,String> map = (Map<String,String>)parent.getItemAtPosition(position);
		Intent intent = new Intent(this,Info.class);			
		// cid arrives as a string from the JSON; a non-numeric value throws NumberFormatException
		// here.
		intent.putExtra("cid", Integer.parseInt(map.get("cid")));			
		startActivity(intent);				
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
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escape(String value)
	{
		// Doubles single quotes so a value fits inside a '...' SQL literal; for example, a'b
		// becomes a''b. A null passes through, and String.format then writes it as null inside the
		// quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
    class MyLocationListener implements BDLocationListener 
    {
        @Override
        public void onReceiveLocation(BDLocation location) 
        {
            if (location != null) 
            {
                // GPS fixes are only logged; only network fixes carry the address that gets
                // stored.
                if (location.getLocType() == BDLocation.TypeGpsLocation)
                {
                	System.out.println(String.format("gps:%s\t%s",location.getSpeed(),location.getSatelliteNumber()));
                } 
                else if (location.getLocType() == BDLocation.TypeNetWorkLocation)
                {
        	        // The popup view is made 500 ms after start, so an earlier fix only stores the address.
        	        if(menuView != null)
        	        {
        	        	((TextView) menuView.findViewById(R.id.menu_local_text)).setText(location.getAddrStr());
        	        }
        	        db.exec(String.format("update sc_config set c_value='%s' where c_key='address'",escape(location.getAddrStr())));
                }

            }
        }
        @Override
        public void onReceivePoi(BDLocation arg0) {}      
    }    
	private void getData()
	{
		// The request and the parsing run off the UI thread; results reach the gallery only
		// through myHandler.
		new Thread(new Runnable(){			
			public void run() 
			{
				Map<String,Object> params = Util.getMobile();
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				params.put("idtype", 1);
				params.put("city_id", Util.city);
				params.put("page", page);
				params.put("pagesize", pagesize);
				// A null or empty response ends the thread quietly: no items are added and no
				// message is shown.
				String html = new HttpClient().getHtml(Util.couponurl,"utf-8",params);				
				if(html != null && !html.equals(""))
				{
					try 
					{	
						JSONArray jarr = new JSONArray(html);
						// A separate connection is opened for this thread and closed after the
						// loop.
						Sqlite3 db = new Sqlite3(Util.dbfile);						
						for (int i=0; i<jarr.length(); i++) 
						{
							// Each item has its own try, so a missing key in one item is logged
							// and skipped; if the key is missing before sendMessage, that item is
							// neither shown nor saved.
							try
							{							
								Map<String,String> map = new HashMap<String,String>();
								JSONObject json = jarr.getJSONObject(i);	
								String thumb = json.getString("picture");							
								map.put("file",String.format("%s/%s",Util.getAppPath(),thumb));
				            	// If the image is not yet on disk, the map gets a remote url and a
				            	// placeholder thumb; otherwise thumb is the local file and no url
				            	// is set.
				            	if(!(new File(map.get("file"))).exists())
				            	{
				            		map.put("url",String.format("http://www.belvitec.net/%s",thumb));
				            		map.put("thumb",String.format("%s/uploads/noimg.gif",Util.getAppPath()));
				            	}
				            	else
				            	{
				            		map.put("thumb",map.get("file"));
				            	}
								map.put("cid", json.getString("couponid"));
								map.put("title", json.getString("name"));
								map.put("info", json.getString("des"));
								map.put("time", json.getString("endtime"));
								map.put("juli", json.getString("juli"));
								Message msg = new Message();
								msg.arg1 = 2;
								msg.obj = map;
								myHandler.sendMessage(msg);
								// Saved after posting, so the item shows even if saving it fails.
								FuJin2.this.save(json, db);
							}
							catch (JSONException e) 
							{
								Log.e(Util.tag,e.getMessage());
							}												
						}
						db.close();
					} 
					catch (JSONException e) 
					{	
						Log.e(Util.tag,e.getMessage());
					}
				}
			}			
		}).start();
	}
	/**
	 * Upserts the coupon by cid and then the shop by sid. It returns early when the stored
	 * posttime equals the incoming dateline.
	 */
	private void save(JSONObject json,Sqlite3 db)
	{
		try 
		{
			int cid = json.getInt("couponid");
			int sid = json.getInt("sid");
			String time = json.getString("dateline");
			//处理优惠信息				
			Map<String,String> map = db.getRow(String.format(Locale.CHINA,"select posttime from sc_coupon where cid=%d",cid));
			if(map == null)
			{
				// The values are positional, so the sc_coupon columns must be in this order: cid,
				// des, content, thumb, picture, endtime, sid, dateline.
				String sql = String.format(Locale.CHINA,"insert into sc_coupon values (%d,'%s','%s','%s','%s','%s',%d,'%s')",
						cid,escape(json.getString("des")),escape(json.getString("content")),escape(json.getString("thumb")),escape(json.getString("picture")),escape(json.getString("endtime")),sid,escape(time));
				db.exec(sql);					
			}
			else
			{
				// An unchanged dateline returns before the shop step, so shop rows are refreshed
				// only together with a changed coupon.
				if(map.get("posttime").equals(time)) return;
				String sql = String.format(Locale.CHINA,"update sc_coupon set subject='%s',info='%s',thumb='%s',picture='%s',endtime='%s',sid=%d,posttime='%s' where cid=%d",
						escape(json.getString("des")),escape(json.getString("content")),escape(json.getString("thumb")),escape(json.getString("picture")),escape(json.getString("endtime")),sid,escape(time),cid);
				db.exec(sql);
			}
			//处理商家信息
			map = db.getRow(String.format(Locale.CHINA,"select * from sc_shops where sid=%d",sid));
			if(map == null)
			{
				String sql = String.format(Locale.CHINA,"insert into sc_shops (sid,aid,catid,name,subname,c_dianhua,c_xxdizhi,avgsort,map_lng,map_lat) values (%d,%d,%d,'%s','%s','%s','%s','%s','%s','%s')",
												sid,json.getInt("aid"),json.getInt("catid"),escape(json.getString("name")),escape(json.getString("subname")),escape(json.getString("c_dianhua")),escape(json.getString("c_xxdizhi")),escape(json.getString("avgsort")),escape(json.getString("map_lng")),escape(json.getString("map_lat")));
				db.exec(sql);
			}
			else
			{
				String sql = String.format(Locale.CHINA,"update sc_shops set name='%s',subname='%s',c_dianhua='%s',c_xxdizhi='%s',avgsort='%s',map_lng='%s',map_lat='%s' where sid=%d",
													escape(json.getString("name")),escape(json.getString("subname")),escape(json.getString("c_dianhua")),escape(json.getString("c_xxdizhi")),escape(json.getString("avgsort")),escape(json.getString("map_lng")),escape(json.getString("map_lat")),sid);
				db.exec(sql);
			}    				
		} 
		catch (JSONException e) 
		{					
			// Statements already run stay applied; if the coupon was written and a shop key is
			// missing, the coupon row is kept without a shop row.
			Log.e(Util.tag,e.getMessage());
		}						
	}
}
