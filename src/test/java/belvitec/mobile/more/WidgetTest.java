/*
 * Tests the home screen widgets. A Widget created before any data exists shows an empty title. The
 * ServerHistory service then runs until it has stored a dish image, and updating the widget fills
 * it with the recommended dish from that stored data. A Widget3 created afterwards shows three
 * dishes. Tapping an image opens the dish page Info with its sid and albumid as string extras.
 */
package belvitec.mobile.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import belvitec.mobile.meishi.Info;
import belvitec.mobile.system.ServerHistory;
import belvitec.mobile.ui.Widget;
import belvitec.mobile.ui.Widget3;

public class WidgetTest extends AppTestCase {

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Taps the view and returns the screen it opens. */
	static Intent tap(View widget, int id) {
		widget.findViewById(id).performClick();
		// A widget's click starts its activity from the application context, so the started intent
		// is read from the application's shadow.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void widgetsShowTheRecommendedDishesServerHistoryStoredAndOpenTheDishPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int one = widgets.createWidget(Widget.class, R.layout.widget);
		assertEquals("", text(widgets.getViewFor(one), R.id.widget_title));

		ServiceController<ServerHistory> history = Robolectric.buildService(ServerHistory.class).create();
		try {
			// The image file appearing shows the service has stored its data; the idle lets its
			// remaining writes finish before the service is destroyed in finally.
			waitUntil(() -> new File(Util.getAppPath(), "uploads/album/3_1.jpg").length() > 0);
			idle(500);
		} finally {
			history.destroy();
		}
		// The widget is re-rendered by calling its provider's onUpdate directly, after which it
		// shows the first recommended dish.
		widgets.getAppWidgetProviderFor(one).onUpdate(app, AppWidgetManager.getInstance(app), new int[] { one });
		View widget = widgets.getViewFor(one);
		assertEquals("手切鲜羊肉 【老城涮肉(三里屯店)】", text(widget, R.id.widget_title));
		assertEquals("肉质鲜嫩不膻，蘸麻酱特别香，每次必点。", text(widget, R.id.widget_info));
		assertNotNull(((ImageView) widget.findViewById(R.id.widget_img)).getDrawable());
		Intent dish = tap(widget, R.id.widget_img);
		assertEquals(Info.class.getName(), dish.getComponent().getClassName());
		assertEquals("1", dish.getStringExtra("sid"));
		assertEquals("1", dish.getStringExtra("albumid"));

		// Widget3 is created after the data is stored, so its first render already shows three
		// dishes.
		View three = widgets.getViewFor(widgets.createWidget(Widget3.class, R.layout.widget3));
		assertEquals("手切鲜羊肉 【老城涮肉(三里屯店)】", text(three, R.id.widget3_title_1));
		assertEquals("水煮鱼 【蜀香川菜馆】", text(three, R.id.widget3_title_2));
		assertEquals("羊蝎子锅 【老城涮肉(国贸店)】", text(three, R.id.widget3_title_3));
		assertEquals("冬天来一锅羊蝎子，暖身又解馋，汤底浓郁。", text(three, R.id.widget3_info_3));
		// The third image opens the dish with sid 2 and albumid 3.
		dish = tap(three, R.id.widget3_img_3);
		assertEquals(Info.class.getName(), dish.getComponent().getClassName());
		assertEquals("2", dish.getStringExtra("sid"));
		assertEquals("3", dish.getStringExtra("albumid"));
	}
}
