/*
 * Form for proposing a new shop with its category, city, district, business area, address,
 * landmark, phone and map coordinates, posted to the shop-add endpoint. onCreate sets the hints
 * and routes clicks to onClick. onClick opens a category popup in place, starts picker activities
 * for places and the map search, and posts the form on a background thread. Picker results arrive
 * in onActivityResult, which stores ids and coordinates in fields that submit reads later. A pick
 * therefore only reaches the server if it returns before submit is pressed.
 */
package belvitec.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.ui.BaiduMapSearch;

import nortetia.java.net.HttpClient;

public class AddShop extends Activity implements View.OnClickListener {

	/**
	 * pid is the city (starting at Util.city), cid the district and aid the business area, where 0
	 * means not picked. catid is 10 until a category is chosen. The coordinates stay the string
	 * "0" until a map search returns.
	 */
	private int pid = Util.city;
	private int cid = 0;
	private int aid = 0;
	private int catid = 10;
	private String map_lng = "0";
	private String map_lat = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_shop);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		((EditText)findViewById(R.id.shop_fdname)).setHint("输入商户分店名称");
		((TextView)findViewById(R.id.menu_text)).setText("添加商户");
		((TextView)findViewById(R.id.shop_leixing)).setText("点击选择所属类别");
		((TextView)findViewById(R.id.shop_city)).setText("点击选择所在城市");
		((TextView)findViewById(R.id.shop_area)).setText("点击选择所在行政区");
		((EditText)findViewById(R.id.shop_address)).setHint("输入详细地址");
		((EditText)findViewById(R.id.shop_kaojin)).setHint("输入商户附近大型标志物");
		((EditText)findViewById(R.id.shop_telphone)).setHint("输入商户联系电话");
		
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.submit).setOnClickListener(this);
		this.findViewById(R.id.shop_leixing).setOnClickListener(this);
		this.findViewById(R.id.shop_city).setOnClickListener(this);
		this.findViewById(R.id.shop_area).setOnClickListener(this);
		this.findViewById(R.id.shop_area2).setOnClickListener(this);
		
		//地址搜索 
		this.findViewById(R.id.review_d_r).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.shop_leixing:

			// The popup is rebuilt on every tap. It uses android.app.Dialog, which is why the
			// message-box Dialog elsewhere in this file is written with its full package name.
			final View layout = getLayoutInflater().inflate(R.layout.pop,null);
			
			//设置标题
			((TextView)layout.findViewById(R.id.pop_title)).setText("选择商户类别");

			final ListView lv = (ListView)layout.findViewById(R.id.pop_listview);
			// Each map from Util.getShopCatid() shows its "name". The item click later reads
			// "catid" from the same map.
			final SimpleAdapter adp = new SimpleAdapter(this, Util.getShopCatid(), R.layout.pop_item, new String[]{"name"}, new int[]{R.id.pop_item_txt});
			lv.setAdapter(adp);

			//声明要弹出的DIALOG对象
			final Dialog dlg = new Dialog(this,R.style.dialog);
			dlg.setContentView(layout);

			Window window = dlg.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();

			// Keeps the popup fully opaque and dims the screen behind it by 60 percent.
			lp.alpha = 1.0f;
			lp.dimAmount = 0.6f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setAttributes (lp);

			//关闭
			layout.findViewById(R.id.pop_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			//点击，回显
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					
					Map<String, String> map = (Map<String, String>) adapterView.getItemAtPosition(position);

					((TextView)AddShop.this.findViewById(R.id.shop_leixing)).setText(map.get("name"));
					
					// The "catid" string is parsed to the int sent on submit.
					AddShop.this.catid = Integer.parseInt(map.get("catid"));

					dlg.dismiss();
				}

			});

			dlg.show();

			break;
			
			//城市选择
		case R.id.shop_city:

			// All three place pickers use City. Level 1 with parent 0 picks a city, level 2 with
			// pid picks a district, and level 3 with cid picks a business area. Request codes 1234
			// to 1236 tell the results apart in onActivityResult.
			Intent cityIntent = new Intent(this,City.class);
			
			cityIntent.putExtra("pid", 0);
			cityIntent.putExtra("level", 1);
			startActivityForResult(cityIntent,1234);
			break;
			
			//行政区选择
		case R.id.shop_area:
			
			Intent areaIntent = new Intent(this,City.class);
			areaIntent.putExtra("pid", pid);
			areaIntent.putExtra("level", 2);
			startActivityForResult(areaIntent,1235);
			break;
			//二级行政选择
		case R.id.shop_area2:
			//二级行政区选择
			Intent area2Intent = new Intent(this,City.class);
			area2Intent.putExtra("pid", cid);
			area2Intent.putExtra("level", 3);
			startActivityForResult(area2Intent,1236);
			break;

		//地图搜索
		case R.id.review_d_r:
			
			// The map search needs a non-empty address. Its result, under request code 1237,
			// carries the coordinates.
			String address = ((EditText)findViewById(R.id.shop_address)).getText().toString().trim();
			
			if(address.equals("")){
				nortetia.android.ui.Dialog.messageBox(this,"请输入商户地址");
				return;
			}
			//地图切入
			Intent iadr = new Intent(this,BaiduMapSearch.class);
			iadr.putExtra("address", address);
			//地图搜索坐标
			startActivityForResult(iadr,1237);
			break;
			
			//商户提交
		case R.id.submit:
			
			String name = ((EditText)findViewById(R.id.shop_name)).getText().toString().trim();
			String fdm = ((EditText)findViewById(R.id.shop_fdname)).getText().toString().trim();
			String addr = ((EditText)findViewById(R.id.shop_address)).getText().toString().trim();
			String kaoj = ((EditText)findViewById(R.id.shop_kaojin)).getText().toString().trim();
			String telp = ((EditText)findViewById(R.id.shop_telphone)).getText().toString().trim();
			
			// Only the shop name is required. The other text fields may be sent as empty strings.
			if(name.equals("")){
				nortetia.android.ui.Dialog.messageBox(this,"商户名称名必须填写");
				return;
			}

			//参数
			final Map<String, Object> params = Util.getMobile();
			
			params.put("uid", Util.Uid);
			params.put("sids", 0);
			params.put("catid", catid);
			
			//所属商铺城市地点
			params.put("city_id", pid);
			// Sends the most specific place picked: aid, else cid, else pid. For example, pid 3,
			// cid 0, aid 0 sends 3, while pid 3, cid 17, aid 0 sends 17.
			params.put("aid", (aid==0?(cid==0?pid:cid):aid));
			
			//商铺名称
			params.put("name", name);
			params.put("subname", fdm);
			//商铺内容
			params.put("c_kaojin", kaoj);
			params.put("c_dianhua", telp);
			params.put("c_xxdizhi", addr);
			//地图坐标
			params.put("map_lng", map_lng);
			params.put("map_lat", map_lat);

			//获取数据
			new Thread(new Runnable() {
				@Override
				public void run() {
					final JSONObject json = new HttpClient().getJSON(Util.addShop,params);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// No reply at all (the request failed).
							if(json==null){
								nortetia.android.ui.Dialog.messageBox(AddShop.this,"提交数据失败");
								return;
							}
							try {
								String status = json.getString("Status");
								String msg = json.getString("Info");
								// "Ok" shows the server's Info text and leaves the screen. Any
								// other status shows Info and keeps the form. A reply missing
								// "Status" or "Info" is only logged, with no message box.
								if(status.equals("Ok")){
									nortetia.android.ui.Dialog.messageBox(AddShop.this,msg);

									AddShop.super.onBackPressed();
									AddShop.this.finish();
								}else{
									nortetia.android.ui.Dialog.messageBox(AddShop.this,msg);
								}
							} catch (JSONException e) {
								Log.e(Util.tag,e.getMessage());
							}
						}
					});
				}
			}).start();
			break;
		// Leaves without sending. There is no break, so control falls into default, which only
		// breaks.
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();

		default:
			break;
		}
	}
	
	//回显
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// A cancelled picker leaves the earlier values unchanged. A result without a "cid" extra
		// stores 1. Picking a new city drops the district and business area picked under the old
		// one, and picking a new district drops the business area.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode==1234){
				//回显城市一级地点
				pid = data.getIntExtra("cid", 1);
				cid = 0;
				aid = 0;
				((TextView)findViewById(R.id.shop_city)).setText(data.getStringExtra("name"));
				((TextView)findViewById(R.id.shop_area)).setText("点击选择所在行政区");
				((TextView)findViewById(R.id.shop_area2)).setText("点击选择所在商区");
			}else if(requestCode==1235){
				cid = data.getIntExtra("cid", 1);
				aid = 0;
				((TextView)findViewById(R.id.shop_area)).setText(data.getStringExtra("name"));
				((TextView)findViewById(R.id.shop_area2)).setText("点击选择所在商区");
			}else if(requestCode==1236){
				//二级行政区ID
				aid = data.getIntExtra("cid",  1);
				((TextView)findViewById(R.id.shop_area2)).setText(data.getStringExtra("name"));
			}else if(requestCode==1237){
				
				// The coordinates are kept as the strings returned by the map search and sent
				// unchanged on submit.
				map_lng = data.getStringExtra("lng");
				map_lat = data.getStringExtra("lat");
				
				System.out.println(String.format("%s\t%s", map_lng, map_lat));
			}
		}
	}
	
	//统计代码
	@Override
	protected void onResume() {
		// Each lifecycle step is forwarded to Baidu StatService after the super call, so resume
		// and pause stay paired for page statistics.
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
