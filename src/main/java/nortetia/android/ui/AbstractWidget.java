package nortetia.android.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Home-screen widget base: every update shows the views the subclass builds.
 */
public abstract class AbstractWidget extends AppWidgetProvider {

	public abstract RemoteViews buildUpdate(Context context);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds)
			appWidgetManager.updateAppWidget(id, buildUpdate(context));
	}
}
