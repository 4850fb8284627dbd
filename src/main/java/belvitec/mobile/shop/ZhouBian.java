/*
 * Lists shops near the coordinates passed in the launching intent, one page at a time. fillAdapter
 * requests a page from the location search endpoint on a worker thread and turns each JSON shop
 * into a string map. Each map is sent to myHandler, which appends it to the adapter on the main
 * thread. Scrolling to the footer while idle raises page and calls fillAdapter again; a short,
 * empty or null page removes the footer and stops paging. Nothing is written to a local table, and
 * there is no offline path.
 */
package belvitec.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.AddShop;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopAdapter;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class ZhouBian extends Activity implements OnClickListener,
		OnScrollListener, Callback {

	private ShopAdapter adapter;
	private ListView listView;
	private LinearLayout footv;

	private Handler myHandler = new Handler(this);

	/**
	 * Intent coordinates as [lat, lng], sent with every page request.
	 */
	private double[] local;

	/**
	 * Set before each load's thread starts and cleared when that thread finishes, so a scroll
	 * cannot start a second load while one is running.
	 */
	private volatile boolean isloading = false;
	private int page = 1;
	private int pagesize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.shopfj);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_shopinfo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle bundle = getIntent().getExtras();
		// A missing coordinate reads as 0.0, and the load starts without any check.
		local = new double[] { bundle.getDouble("lat"), bundle.getDouble("lng") };

		((TextView) findViewById(R.id.menu_title)).setText("周边商户");
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_share)
				.setBackgroundResource(R.drawable.menu_add_shop);
		findViewById(R.id.menu_share).setOnClickListener(this);

		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);

		adapter = new ShopAdapter(this);
		listView = (ListView) findViewById(R.id.shop_listview);
		listView.setOnScrollListener(this);
		// The footer is placed after all rows, at position getCount(), which the scroll check
		// relies on.
		listView.addFooterView(footv, null, true);
		listView.setAdapter(adapter);

		fillAdapter();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;

		case R.id.menu_share:
			// Opens the add-shop screen directly, with no login check.
			startActivity(new Intent(this, AddShop.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling stops with the footer visible and no load running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isloading
				&& view.getLastVisiblePosition() == adapter.getCount()) {
			page++;
			fillAdapter();
		}

	}

	@Override
	public boolean handleMessage(Message msg) {

		// Codes travel in arg1 here: 2 appends the map in obj, and 3 ends paging.
		switch (msg.arg1) {
		case 2: // 数据追加
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) msg.obj;
			adapter.addObject(map);
			break;
		case 3:// 没有更多数据，移除加载更多控件
			// Without the footer, the scroll check no longer matches, so paging stops.
			listView.removeFooterView(footv);

			Dialog.messageBox(this, "后面没有了");
			break;
		default:
			break;
		}
		return false;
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
	};

	/**
	 * Fetches the current page on a new thread, builds one map per shop with the same star, logo
	 * and name rules as the search screen, and sends each map to myHandler.
	 */
	private void fillAdapter() {
		isloading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = Util.getMobile();

				params.put("city_id", Util.city);
				params.put("lat", local[0]);
				params.put("lng", local[1]);
				params.put("page", page);
				params.put("pagesize", pagesize);
				params.put("lat", local[0]);
				params.put("lng", local[1]);

				String html = new HttpClient()
						.getHtml(Util.searchByLocat, "utf-8", params);

				if (html != null && !html.equals("")) {
					try {
						JSONArray json = new JSONArray(html);

						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject item = json.getJSONObject(i);

								Map<String, String> map = new HashMap<String, String>();

								// avgsort is halved: 7 gives 3.5, which is three full stars, one
								// half and one empty.
								float sort = Float.parseFloat(item
										.getString("avgsort")) / 2;

								String thumb = item.getString("thumb");
								String name = item.getString("name");
								String subname = item.getString("subname");

								map.put("file", String.format("%s/%s",
										Util.getAppPath(), thumb));
								// A cached thumbnail under the app path becomes the logo;
								// otherwise the remote url is recorded and the placeholder is
								// shown.
								if (!new File(map.get("file")).exists()) {
									map.put("url", String.format(
											"%s%s",
											"http://www.dining.example/",
											thumb));
									map.put("logo", String.format(
											"%s/uploads/noimg.gif",
											Util.getAppPath()));
								} else {
									map.put("logo", map.get("file"));
								}
								map.put("sid", item.getString("sid"));

								// A non-empty subname is added in parentheses, so Foo with subname
								// Bar becomes Foo(Bar).
								if (!subname.equals(""))
									name = String.format("%s(%s)", name,
											subname);

								map.put("name", name);
								map.put(
										"start1",
										String.format(
												"%d",
												(sort >= 1f ? R.drawable.start_02
														: (sort > 0f ? R.drawable.start_01
																: R.drawable.start_00))));
								map.put(
										"start2",
										String.format(
												"%d",
												(sort >= 2f ? R.drawable.start_02
														: (sort > 1f ? R.drawable.start_01
																: R.drawable.start_00))));
								map.put(
										"start3",
										String.format(
												"%d",
												(sort >= 3f ? R.drawable.start_02
														: (sort > 2f ? R.drawable.start_01
																: R.drawable.start_00))));
								map.put(
										"start4",
										String.format(
												"%d",
												(sort >= 4f ? R.drawable.start_02
														: (sort > 3f ? R.drawable.start_01
																: R.drawable.start_00))));
								map.put(
										"start5",
										String.format(
												"%d",
												(sort >= 5f ? R.drawable.start_02
														: (sort > 4f ? R.drawable.start_01
																: R.drawable.start_00))));

								map.put("price", item.getString("avgprice"));
								map.put("lat", item.getString("map_lat"));
								map.put("lng", item.getString("map_lng"));
								map.put("tel", item.getString("tel"));

								map.put("juli", item.getString("juli"));

								Message msg = new Message();
								msg.arg1 = 2;
								msg.obj = map;
								myHandler.sendMessage(msg);

							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}

						}

						// A page shorter than pagesize is taken as the last one.
						if (json.length() < pagesize) {
							Message msg = new Message();
							msg.arg1 = 3;
							myHandler.sendMessage(msg);

						}

					} catch (JSONException e) {
						// A response that is not a JSON array sends no end message, so the footer
						// stays.
						Log.e(Util.tag, e.getMessage());
					}

				} else {
					Message msg = new Message();
					msg.arg1 = 3;
					myHandler.sendMessage(msg);
				}

				// Reached on every path, including parse failures, so later scrolls can load
				// again.
				isloading = false;
			}
		}).start();

	}

}
