/*
 * Shows three full-screen pick lists as popups anchored under a view of the host Activity: one for
 * orders, one for types and a two-level one for areas. Each method inflates a layout and fills a
 * ListView through a SimpleAdapter that shows each row's "name" value. On a pick, it sends the
 * row's map to the caller's Handler as msg.obj, with arg1 telling the lists apart (13 order, 12
 * type, 11 area), and then dismisses the popup. The Context must be an Activity, since it is cast
 * to one to find the anchor view by rid.
 */
package belvitec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.Util;

public class PopWin {
	
	/**
	 * idtype only selects which rows Util.fillOrderToAdapter returns; nothing else in this method
	 * reads it.
	 */
	public static void showSelectOrder(Context context, final Handler myHandler, int rid ,int idtype) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.sel_order, null);
		List<Map<String, String>> data3 = Util.fillOrderToAdapter(idtype);

		final PopupWindow mPopupWindow3 = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		SimpleAdapter adp3 = new SimpleAdapter(context, data3,
				R.layout.sel_type_item, new String[] { "name" },
				new int[] { R.id.sel_type_txt });
		ListView listv3 = (ListView) view.findViewById(R.id.sel_order_lv);
		// Passing null removes the divider drawn between rows.
		listv3.setDivider(null);
		listv3.setAdapter(adp3);
		listv3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) adapterView
						.getItemAtPosition(index);
				Message msg = new Message();
				msg.arg1 = 13;
				msg.obj = map;
				// sendMessage only queues the message; the caller's Handler processes it later on
				// its own Looper thread.
				myHandler.sendMessage(msg);

				mPopupWindow3.setFocusable(false);
				mPopupWindow3.dismiss();
			}
		});
		// The popup is shown 10 pixels below the anchor's bottom edge, with no horizontal shift.
		mPopupWindow3.showAsDropDown(((Activity) context).findViewById(rid), 0, 10);
		// Focus is turned on only after the popup is showing. PopupWindow otherwise applies a
		// focusable change only at the next show, so update() pushes it to the window already on
		// screen.
		mPopupWindow3.setFocusable(true);
		
		mPopupWindow3.update();

		// Any touch that reaches the root content view closes the popup, and returning false
		// leaves the event unconsumed. Touches the list rows consume go to the item listener
		// instead, so they do not arrive here.
		mPopupWindow3.getContentView().setOnTouchListener(
				new OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						mPopupWindow3.setFocusable(false);
						mPopupWindow3.dismiss();
						return false;
					}
				});
	}

	/**
	 * This method follows the same flow as the order list, with rows from Util.fillTypeToAdapter()
	 * and no filter argument.
	 */
	public static void showSelectType(Context context, final Handler myHandler, int rid) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.sel_type, null);
		List<Map<String, String>> data2 = Util.fillTypeToAdapter();

		final PopupWindow mPopupWindow2 = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		SimpleAdapter adp2 = new SimpleAdapter(context, data2,
				R.layout.sel_type_item, new String[] { "name" },
				new int[] { R.id.sel_type_txt });
		ListView listv2 = (ListView) view.findViewById(R.id.sel_type_lv);
		listv2.setDivider(null);
		listv2.setAdapter(adp2);
		listv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) adapterView
						.getItemAtPosition(index);
				Message msg = new Message();
				// arg1 12 marks a type pick for the handler.
				msg.arg1 = 12;
				msg.obj = map;
				myHandler.sendMessage(msg);

				mPopupWindow2.setFocusable(false);
				mPopupWindow2.dismiss();
			}
		});
		mPopupWindow2.showAsDropDown(((Activity) context).findViewById(rid), 0, 10);
		mPopupWindow2.setFocusable(true);

		// 调用update方法,使其生效
		mPopupWindow2.update();

		mPopupWindow2.getContentView().setOnTouchListener(
				new OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						mPopupWindow2.setFocusable(false);
						mPopupWindow2.dismiss();
						return false;
					}
				});
	}

	/**
	 * Two lists share one popup. The first lists the areas of Util.city plus a whole-city entry,
	 * and picking a real area fills the second list with its sub-areas instead of closing the
	 * popup.
	 */
	public static void showSelectArea(Context context,final Handler myHandler, int rid) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		View view = inflater.inflate(R.layout.sel_area, null);
		// 创建PopupWindow对象

		final PopupWindow mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		List<Map<String, String>> data = Util.fillAreaToAdapter(Util.city);
		// This row is appended last, so the whole-city entry with aid "0" sits at the bottom of
		// the first list.
		Map<String, String> map = new HashMap<String, String>();
		map.put("aid", "0");
		map.put("name", "全城");
		data.add(map);
		SimpleAdapter adp = new SimpleAdapter(context, data,
				R.layout.sel_area_item, new String[] { "name" },
				new int[] { R.id.sel_area_txt });
		final ListView ej_lv = (ListView) view.findViewById(R.id.sel_area_er_lv);
		ej_lv.setDivider(null);

		ListView listv = (ListView) view.findViewById(R.id.sel_area_lv);
		listv.setDivider(null);
		listv.setAdapter(adp);
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				@SuppressWarnings("unchecked")
				final Map<String, String> map = (Map<String, String>) adapterView
						.getItemAtPosition(index);
				// The whole-city row is recognised by its display name; it reports arg1 11 at once
				// and closes the popup.
				if(map.get("name").equals("全城")){
				Message msg = new Message();
				msg.arg1 = 11;
				msg.obj = map;
				myHandler.sendMessage(msg);
				mPopupWindow.setFocusable(false);
				mPopupWindow.dismiss();
				}else{
				   // 填充所选区域的下级列表
				   int aid=Integer.parseInt(map.get("aid"));
				   List<Map<String, String>> data2 = Util.fillAreaToAdapter(aid);
				   // The appended any-sub-area row keeps the parent's aid and stores the parent's
				   // display name under "bname". A handler receiving it can therefore tell which
				   // area was chosen without a sub-area limit.
				   Map<String, String> map2 = new HashMap<String, String>();
				   map2.put("aid", map.get("aid"));
				   map2.put("name", "不限");
				   map2.put("bname", map.get("name"));
				   data2.add(map2);
				   SimpleAdapter adp2 = new SimpleAdapter(context, data2,
							R.layout.sel_area_er_item, new String[] { "name" },
							new int[] { R.id.sel_area_er_txt });
				   // Each first-level pick replaces the second list's adapter, and the popup stays
				   // open until a second-level row is picked.
				   ej_lv.setAdapter(adp2);
				}
				

			}
		});

		// Every second-level pick, including the appended parent row, reaches the handler with
		// arg1 11, the same code as the whole-city pick, so the handler must tell them apart by
		// the map's contents.
		ej_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) adapterView
						.getItemAtPosition(index);
				
				Message msg = new Message();
				msg.arg1 = 11;
				msg.obj = map;
				myHandler.sendMessage(msg);
				mPopupWindow.setFocusable(false);
				mPopupWindow.dismiss();

			}
		});

		mPopupWindow.showAsDropDown(((Activity) context).findViewById(rid), 0, 10);
		mPopupWindow.setFocusable(true);
		
		// 调用update方法,使其生效
		mPopupWindow.update();

		mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				mPopupWindow.setFocusable(false);
				mPopupWindow.dismiss();
				return false;
			}
		});

	}
}
