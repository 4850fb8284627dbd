/*
 * Home-screen widget that lists up to three recommended dishes from the local SQLite database. It
 * uses the same query and title formats as the single-dish widget, but with limit 3. Row i fills
 * slot i+1 of the layout. Refresh builds the views with the application context and pushes them to
 * every instance of this provider.
 */
package belvitec.mobile.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.meishi.Info;

import nortetia.android.ui.AbstractWidget;
import nortetia.android.util.Sqlite3;

public class Widget3 extends AbstractWidget {
	
	public void Refresh(Context context){
		RemoteViews updateViews = buildUpdate(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, Widget3.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
	}
	
	public RemoteViews buildUpdate(Context context){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3);
		
		String sql="select b.albumid,b.sid,b.tj_des,b.name as bname,b.thumb,c.name,c.subname from sc_recommend as a,sc_shop_dishes as b,sc_shops as c where a.pid=b.albumid and b.sid=c.sid and a.r_type=1 order by a.listorder asc limit 3";
		Sqlite3 db = new Sqlite3(Util.dbfile);
		List<Map<String, String>> list=db.getRowAll(sql);
		db.close();
		
		// With fewer than three rows, the unused slots keep their layout defaults; with no rows,
		// the whole layout does.
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				Map<String,String> row=list.get(i);
				// Slot views are looked up by name, so the layout must define widget3_img_N,
				// widget3_title_N and widget3_info_N for N from 1 to 3. A missing name yields id
				// 0. The ids must belong to package "belvitec.mobile".
				int img=context.getResources().getIdentifier(String.format("widget3_img_%d",(i+1)), "id", "belvitec.mobile");
				int title=context.getResources().getIdentifier(String.format("widget3_title_%d",(i+1)), "id", "belvitec.mobile");
				int info=context.getResources().getIdentifier(String.format("widget3_info_%d",(i+1)), "id", "belvitec.mobile");

				// The title puts subname in parentheses only when it is non-empty. For example,
				// bname A with name B and no subname gives "A 【B】".
				if(row.get("subname")!=null&&!row.get("subname").equals("")){
					updateViews.setTextViewText(title,String.format("%s 【%s(%s)】", row.get("bname"),row.get("name"),row.get("subname")));
				}else{
					updateViews.setTextViewText(title,String.format("%s 【%s】", row.get("bname"),row.get("name")));	
				}
				updateViews.setTextViewText(info,row.get("tj_des"));
				// thumb is relative to Util.getAppPath(), and the decoded bitmap goes into this
				// slot's image view.
				updateViews.setImageViewBitmap(img, BitmapFactory.decodeFile(String.format("%s/%s",Util.getAppPath(),row.get("thumb"))));
				
				// Each slot's image opens Info with its own row's sid and albumid as string
				// extras.
				Intent intent = new Intent(context, Info.class);
				intent.putExtra("sid", row.get("sid"));
				intent.putExtra("albumid", row.get("albumid"));
				// 每项使用不同的请求码，避免各项共用同一个PendingIntent
				PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(img, pendingIntent);
		
			}
		}
		
        return updateViews;
	}

}
