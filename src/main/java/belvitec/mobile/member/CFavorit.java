/*
 * Lists the shops the current user has favorited, one page at a time, and lets the user mark
 * several and remove them from favorites. getDataList fetches a page on a worker thread, turns
 * each JSON item into a string map and posts it to myHandler with arg1 1; arg1 2 means there is no
 * more data and removes the loading footer. Stopping a scroll with the footer visible, while no
 * load is running, advances page and fetches again. Tapping a row toggles its sid in selItem, and
 * the delete button sends the selection to the server, removing those rows from the adapter when
 * the status is "Ok".
 */
package belvitec.mobile.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.adapter.ShopAdapterNoClick;

import nortetia.android.ui.Dialog;
import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Location;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * 我收藏的商户列表
 */

public class CFavorit extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener, Handler.Callback {
	SimpleAdapter adapter;
	private ListView listview;
	/**
	 * The handler is created on the UI thread, so rows posted from the worker thread are added to
	 * the adapter there.
	 */
	private Handler myHandler = new Handler(this);
	private LinearLayout footv;
	/**
	 * Set before the worker starts and cleared when it ends, so a scroll cannot start a second
	 * fetch while one is running. The worker writes it and the UI thread reads it.
	 */
	private boolean isloading = false;
	/**
	 * Page numbers start at 1. The page is advanced before each later fetch and is not rolled back
	 * when a fetch fails.
	 */
	private int page = 1;
	private int pagesize = 10;
	/**
	 * Holds the sids of marked rows in tap order. The toggle keeps each sid in the list at most
	 * once.
	 */
	private List<String> selItem = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.user_cfavorite);

		// 使用自定义标题栏
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_city);
		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.menu_back).setOnClickListener(this);
		((TextView) findViewById(R.id.menu_text)).setText("我收藏的商户");

		// The footer shows loading progress, and its visibility also triggers the next page load.
		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);

		adapter = new ShopAdapterNoClick(this);
		listview = (ListView) findViewById(R.id.home_listview);
		listview.setOnScrollListener(this);
		// addFooterView is called before setAdapter, which older Android versions require.
		listview.addFooterView(footv, null, true);// 加入脚标和适配器
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				View selIcon = view.findViewById(R.id.sel_iv);

				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) parent
						.getItemAtPosition(position);
				// A tap on the footer row has no item data, so it is ignored.
				if (map == null)
					return;
				if (selItem.contains(map.get("sid"))) {

					selItem.remove(map.get("sid"));
					selIcon.setVisibility(View.GONE);

				} else {

					selItem.add(map.get("sid"));
					selIcon.setVisibility(View.VISIBLE);
				}

			}
		});

		findViewById(R.id.del).setOnClickListener(this);// 删除按钮

		getDataList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_back:// 返回按钮
			super.onBackPressed();
			this.finish();
			break;
		case R.id.del:// 删除按钮
			// At least one marked shop is required before anything is sent.
			if (selItem.size() < 1) {
				Dialog.messageBox(this, "请选择需要取消收藏的商户");
			} else {
				System.out.println(selItem.toString());
				new AlertDialog.Builder(CFavorit.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("操作提示")
						.setMessage("是否确定要取消收藏所选的商户")
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										final Map<String, Object> params = Util
												.getMobile();
										params.put("uid", Util.Uid);
										// List.toString sends all the sids as one string in the
										// form "[12, 34]".
										params.put("sids", selItem.toString());
										new Thread(new Runnable() {
											@Override
											public void run() {
												final JSONObject json = new HttpClient()
														.getJSON(
																Util.user_cuser_favorite,
																params);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (json == null) {
															Dialog.messageBox(CFavorit.this,
																	"提交数据失败");
															return;
														}
														try {
															// Rows are dropped only on an "Ok" status. The
															// selection is cleared only then, so after a failure
															// the user can retry with the same marks.
															if (json.getString("Status")
																	.equals("Ok")) {
																for (String item : selItem) {
																	adapter.remove(item, "sid");

																}
																selItem.clear();
																Dialog.messageBox(CFavorit.this,
																		"操作成功");
															} else {
																Dialog.messageBox(CFavorit.this,
																		"操作失败:"
																				+ json.getString("Info"));
															}
														} catch (JSONException e) {
															Dialog.messageBox(CFavorit.this,
																	"服务器返回的数据格式不正确");
														}
													}
												});
											}
										}).start();
									}
								}).setNegativeButton("关闭", null).show();
			}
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

		// The footer sits at index adapter.getCount(), after the data rows. With 10 rows at
		// positions 0 to 9, the footer is at 10, so the last visible position equals the count
		// only when the footer is showing. Once the footer is removed, this can no longer match,
		// and loading stops.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& !isloading
				&& view.getLastVisiblePosition() == adapter.getCount()) {
			page++;
			getDataList();
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the message kind: 1 adds one row map, and 2 marks the end of the list.
		switch (msg.arg1) {
		case 1:
			adapter.addObject((Map<String, String>) msg.obj);
			break;
		case 2:
			listview.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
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
	}

	/**
	 * 获取收藏的商户列表
	 */
	private void getDataList() {

		isloading = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Location lookup runs on the worker thread; local[0] is sent as lat and local[1]
				// as lng.
				double[] local = Location.getBaiDuLocation(CFavorit.this);

				Map<String, Object> params = Util.getMobile();
				params.put("aid", "0");
				params.put("catid", "0");
				params.put("order", "0");
				params.put("uid", Util.Uid);
				params.put("page", page);
				params.put("pagesize", pagesize);
				params.put("lat", local[0]);
				params.put("lng", local[1]);

				String html = new HttpClient().getHtml(Util.user_favorite,
						"utf-8", params);
				// A null or empty response is treated as the end of the list.
				if (html == null || html.equals("")) {
					Message msg = new Message();
					msg.arg1 = 2;
					myHandler.sendMessage(msg);
				} else {
					try {
						JSONArray json = new JSONArray(html);
						Message msg;
						Sqlite3 db = new Sqlite3(Util.dbfile);
						for (int i = 0; i < json.length(); i++) {
							try {
								Map<String, String> map = new HashMap<String, String>();
								JSONObject item = json.getJSONObject(i);

								// A non-numeric avgsort throws NumberFormatException, which skips
								// only this item.
								float sort = Float.parseFloat(item
										.getString("avgsort"));
								String thumb = item.getString("thumb");

								// A locally cached thumbnail under the app path is used as the
								// logo when it exists. Otherwise a placeholder logo is shown and
								// the remote url is recorded for the image.
								map.put("file", String.format("%s/%s",
										Util.getAppPath(), thumb));
								if (!new File(map.get("file")).exists()) {
									map.put("url", String.format(
											"http://www.foodguide.example/%s", thumb));
									map.put("logo", String.format(
											"%s/uploads/noimg.gif",
											Util.getAppPath()));
								} else {
									map.put("logo", map.get("file"));
								}

								map.put("sid", item.getString("sid"));
								map.put("name", item.getString("name"));
								// Star k is full when sort >= k, half when sort > k-1, and empty
								// otherwise. For example, sort 3.5 gives full, full, full, half,
								// empty. Each value is a drawable resource id written as a decimal
								// string.
								map.put(
										"start1",
										String.format(
												"%d",
												sort >= 1 ? R.drawable.start_02
														: (sort > 0 ? R.drawable.start_01
																: R.drawable.start_00)));
								map.put(
										"start2",
										String.format(
												"%d",
												sort >= 2 ? R.drawable.start_02
														: (sort > 1 ? R.drawable.start_01
																: R.drawable.start_00)));
								map.put(
										"start3",
										String.format(
												"%d",
												sort >= 3 ? R.drawable.start_02
														: (sort > 2 ? R.drawable.start_01
																: R.drawable.start_00)));
								map.put(
										"start4",
										String.format(
												"%d",
												sort >= 4 ? R.drawable.start_02
														: (sort > 3 ? R.drawable.start_01
																: R.drawable.start_00)));
								map.put(
										"start5",
										String.format(
												"%d",
												sort >= 5 ? R.drawable.start_02
														: (sort > 4 ? R.drawable.start_01
																: R.drawable.start_00)));
								map.put("price", item.getString("avgprice"));
								map.put("lat", item.getString("map_lat"));
								map.put("lng", item.getString("map_lng"));
								map.put("tel", item.getString("c_dianhua"));
								map.put("juli", item.getString("juli"));

								msg = new Message();
								msg.arg1 = 1;
								msg.obj = map;
								myHandler.sendMessage(msg);
							} catch (JSONException e) {
								Log.e(Util.tag, e.getMessage());
							} catch (NumberFormatException e) {
								Log.e(Util.tag, e.getMessage());
							}
						}
						db.close();

						// 返回条数不足一页时表示没有更多数据
						if (json.length() < pagesize) {
							msg = new Message();
							msg.arg1 = 2;
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						// If the whole page fails to parse, the error is only logged: the footer
						// stays and page keeps its advanced value.
						Log.e(Util.tag, e.getMessage());
					}

				}
				// Cleared even after an error, so a later scroll can fetch again.
				isloading = false;
			}
		}).start();

	}

}
