/*
 * Home-screen widget that shows the first recommended dish from the local SQLite database.
 * buildUpdate reads one row and fills a RemoteViews with it. Refresh builds the views with the
 * application context and pushes them to every instance of this widget provider.
 */
package belvitec.mobile.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.util.Map;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.meishi.Info;

import nortetia.android.ui.AbstractWidget;
import nortetia.android.util.Sqlite3;

public class Widget extends AbstractWidget {
	
	public RemoteViews buildUpdate(Context context){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		// The query joins recommendations of r_type 1 to dishes by album id and dishes to shops by
		// sid, keeping only the row with the lowest listorder.
		String sql="select b.albumid,b.sid,b.tj_des,b.name as bname,b.thumb,c.name,c.subname from sc_recommend as a,sc_shop_dishes as b,sc_shops as c where a.pid=b.albumid and b.sid=c.sid and a.r_type=1 order by a.listorder asc limit 1";
		Sqlite3 db = new Sqlite3(Util.dbfile);
		Map<String,String> row=db.getRow(sql);
		db.close();

		// With no matching row, the layout is returned with its XML defaults.
		if(row!=null){
			// The title reads "dish 【shop(subname)】", or "dish 【shop】" when subname is null or
			// empty. For example, bname A, name B and subname C give "A 【B(C)】".
			if(row.get("subname")!=null&&!row.get("subname").equals("")){
				updateViews.setTextViewText(R.id.widget_title,String.format("%s 【%s(%s)】", row.get("bname"),row.get("name"),row.get("subname")));
			}else{
				updateViews.setTextViewText(R.id.widget_title,String.format("%s 【%s】", row.get("bname"),row.get("name")));	
			}
			updateViews.setTextViewText(R.id.widget_info,row.get("tj_des"));
			// thumb holds a path relative to Util.getAppPath().
			updateViews.setImageViewBitmap(R.id.widget_img, BitmapFactory.decodeFile(String.format("%s/%s",Util.getAppPath(),row.get("thumb"))));
			
			Intent intent = new Intent(context, Info.class);
			intent.putExtra("sid", row.get("sid"));
			intent.putExtra("albumid", row.get("albumid"));
			// With request code 0 and FLAG_UPDATE_CURRENT, a later refresh replaces the extras of
			// the existing PendingIntent, so a tap opens Info for the dish shown now.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget_img, pendingIntent);
		}
		
        return updateViews;
	}
	
	public void Refresh(Context context){
		RemoteViews updateViews = buildUpdate(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
	}

}
