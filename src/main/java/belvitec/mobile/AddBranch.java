/*
 * Collects the details of a new branch for an existing shop and posts them to the server. The
 * parent shop's row is read from the local SQLite cache by shop id and shown on the form. The user
 * can then pick a city, a district and a business area through the City picker, and a map point
 * through BaiduMapSearch. Each pick overwrites entries in shopdata, and the submit step reads them
 * back. The upload runs on a worker thread, and its reply is handled on the UI thread.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.ui.BaiduMapSearch;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

public class AddBranch extends Activity implements OnClickListener
{
	/**
	 * Starts as the cached row (name, cid, catid, aid, bname, cname). The picker results overwrite
	 * cid and aid, so on submit these hold the latest choices, not the cached ones.
	 */
	private Map<String, String> shopdata;
	/**
	 * sids is the shop being extended. aid is the district picked at level 2, which parents the
	 * level-3 picker; it stays 0 until a district is picked.
	 */
	private int sids = 0, aid = 0;
	/**
	 * Kept as strings and sent as they are; both stay "0" unless a map search returns a point.
	 */
	private String map_lng = "0", map_lat = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.addbranch);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extra = this.getIntent().getExtras();
		// Bundle.getInt gives 0 for a missing key, so a caller that only passes "sid" still works
		// through the fallback.
		this.sids = extra.getInt("sids");
		if (this.sids == 0)
			this.sids = extra.getInt("sid");
		// The labels show the shop name, its category name (cname) and its city name (bname) from
		// the joined query.
		this.shopdata = this.getShopInfo(this.sids);
		((TextView) findViewById(R.id.menu_text)).setText("添加分店");
		((TextView) findViewById(R.id.shop_name)).setText(this.shopdata.get("name"));
		((TextView) findViewById(R.id.shop_leixing)).setText(this.shopdata.get("cname"));
		((TextView) findViewById(R.id.shop_city)).setText(this.shopdata.get("bname"));
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.submit).setOnClickListener(this);
		this.findViewById(R.id.shop_city).setOnClickListener(this);
		this.findViewById(R.id.shop_area).setOnClickListener(this);
		this.findViewById(R.id.shop_area2).setOnClickListener(this);
		this.findViewById(R.id.review_d_r).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// The level-1 picker lists top-level areas (pid 0); its result arrives with request code
		// 1234.
		case R.id.shop_city:
			Intent prov = new Intent(AddBranch.this, City.class);
			prov.putExtra("pid", 0);
			prov.putExtra("level", 1);
			AddBranch.this.startActivityForResult(prov, 1234);
			break;
		case R.id.shop_area:
			Intent city = new Intent(AddBranch.this, City.class);
			// The district list is parented by the current city id, which changes once a new city
			// is picked.
			city.putExtra("pid", Integer.parseInt(shopdata.get("cid")));
			city.putExtra("level", 2);
			AddBranch.this.startActivityForResult(city, 1235);
			break;
		case R.id.shop_area2:
			Intent area2 = new Intent(AddBranch.this, City.class);
			// If no district has been picked since the last city change, this opens with pid 0.
			area2.putExtra("pid", this.aid);
			area2.putExtra("level", 3);
			AddBranch.this.startActivityForResult(area2, 1236);
			break;
		case R.id.review_d_r:
			String address = ((EditText) this.findViewById(R.id.shop_address)).getText().toString().trim();
			// A map search needs an address; the chosen coordinates come back under request 1237.
			if (address.equals(""))
				Dialog.messageBox(this, "请输入商户地址");
			else
			{
				Intent iadr = new Intent(AddBranch.this, BaiduMapSearch.class);
				iadr.putExtra("address", address);
				AddBranch.this.startActivityForResult(iadr, 1237);
			}
			break;
		case R.id.submit:
			String fdm = ((EditText) this.findViewById(R.id.shop_fdname)).getText().toString().trim();
			String addr = ((EditText) this.findViewById(R.id.shop_address)).getText().toString().trim();
			String kaoj = ((EditText) this.findViewById(R.id.shop_kaojin)).getText().toString().trim();
			String telp = ((EditText) this.findViewById(R.id.shop_telphone)).getText().toString().trim();
			// Only the branch name is required; the address, telephone and kaojin text may be sent
			// empty.
			if (fdm.equals(""))
				Dialog.messageBox(this, "分店名必须填写");
			else
			{
				// name is the parent shop's name and subname the branch name; aid is the most
				// specific area picked so far.
				final Map<String, Object> params1 = Util.getMobile();
				params1.put("uid", Util.Uid);
				params1.put("sids", this.sids);
				params1.put("catid", this.shopdata.get("catid"));
				params1.put("city_id", this.shopdata.get("cid"));
				params1.put("aid", this.shopdata.get("aid"));
				params1.put("name", this.shopdata.get("name"));
				params1.put("subname", fdm);
				params1.put("c_kaojin", kaoj);
				params1.put("c_dianhua", telp);
				params1.put("c_xxdizhi", addr);
				params1.put("map_lng", this.map_lng);
				params1.put("map_lat", this.map_lat);
				// The HTTP call stays off the UI thread. The dialogs and finish() are posted back
				// with runOnUiThread because they must run on that thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						final JSONObject json = new HttpClient().getJSON(Util.addShop, params1);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// No reply at all (the request failed).
								if (json == null)
								{
									Dialog.messageBox(AddBranch.this, "提交数据失败");
									return;
								}
								try
								{
									// A reply lacking Status or Info throws JSONException, which
									// is only logged, so the screen stays open with no message.
									String status = json.getString("Status");
									String msg = json.getString("Info");
									// On "Ok" the server's Info is shown and the form closes; any
									// other status shows Info and keeps the form open for
									// correction.
									if (status.equals("Ok"))
									{
										Dialog.messageBox(AddBranch.this, msg);
										AddBranch.super.onBackPressed();
										AddBranch.this.finish();
									} else
										Dialog.messageBox(AddBranch.this, msg);
								} catch (JSONException e)
								{
									Log.e(Util.tag, e.getMessage());
								}
							}
						});
					}
				}).start();
			}
			break;
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// A cancelled picker or map search leaves every value as it was.
		if (result == Activity.RESULT_OK)
		{
			if (request == 1234)
			{
				shopdata.put("aname", data.getStringExtra("name"));
				// A missing cid extra becomes 1. The new cid is sent as city_id and parents the
				// level-2 picker; the areas picked under the earlier city are dropped, so the city
				// itself is sent as aid until a new area is picked.
				shopdata.put("cid", String.format("%d", data.getIntExtra("cid", 1)));
				shopdata.put("aid", shopdata.get("cid"));
				this.aid = 0;
				((TextView) this.findViewById(R.id.shop_city)).setText(data.getStringExtra("name"));
				((TextView) this.findViewById(R.id.shop_area)).setText("点击选择所在行政区");
				((TextView) this.findViewById(R.id.shop_area2)).setText("点击选择所在商区");
			} else if (request == 1235)
			{
				// For example, picking district 305 sets both aid values to 305. The level-3
				// picker then opens under 305, and submit sends aid "305" until a business area
				// replaces it.
				this.aid = data.getIntExtra("cid", 1);
				shopdata.put("aid", String.format("%d", data.getIntExtra("cid", 1)));
				((TextView) this.findViewById(R.id.shop_area)).setText(data.getStringExtra("name"));
			} else if (request == 1236)
			{
				// Only the aid that is sent changes; this.aid keeps the district, so the
				// business-area list can be reopened under the same parent.
				shopdata.put("aid", String.format("%d", data.getIntExtra("cid", 1)));
				((TextView) this.findViewById(R.id.shop_area2)).setText(data.getStringExtra("name"));
			} else if (request == 1237)
			{
				this.map_lng = data.getStringExtra("lng");
				this.map_lat = data.getStringExtra("lat");
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The StatService calls in onResume and onPause are paired so the analytics library can
		// time each visit to the screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	private Map<String, String> getShopInfo(int sid)
	{
		Sqlite3 db = new Sqlite3(Util.dbfile);
		// A fixed locale keeps the %d digits ASCII whatever the device locale is. The cached row has
		// no city, so the city (cid) is the level-1 area among the shop's area and its ancestors.
		String sql = String.format(Locale.CHINA, "select a.name,b.aid as cid,a.catid,a.aid,b.name as bname,"
				+ "c.name as cname from sc_shops as a,sc_area as b,sc_shop_category as c "
				+ "where a.sid=%d and b.level=1 and b.aid in (a.aid,(select pid from sc_area where aid=a.aid),"
				+ "(select pid from sc_area where aid=(select pid from sc_area where aid=a.aid))) and a.catid=c.catid", sid);
		// getRow returns the columns keyed by the aliases in the SELECT; the database is closed
		// before the map is used.
		Map<String, String> map = db.getRow(sql);
		db.close();
		return map;
	}
}
