/*
 * Drives the app from its launcher entry through at most five screens in one test. Each screen is
 * drawn at a fixed 480 by 800 size into a PNG named after its step and class. start finds and
 * builds the activities, and shot draws each one and writes the file.
 */
package belvitec.mobile;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

/**
 * The app's start in its host: launches the manifest's launcher activity with the stand-in server running,
 * follows the screens it opens and writes a screenshot of each to target/screens/.
 * Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("belvitec.mobile");
		// Only the first match is used. If the manifest declares no launcher activity for the
		// package, get(0) throws and the test fails before any screen is built.
		ResolveInfo launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName("belvitec.mobile", launcher.activityInfo.name);
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// The loop ends after the fifth screen, or as soon as a screen starts no other activity,
		// so a chain of screens that keeps opening new ones still stops.
		for (int n = 1; screen != null && n <= 5; n++) {
			idle(1000);
			shot(screen, n);
			// Advancing the main looper's clock by three seconds lets delayed posts run, so a
			// screen that opens its successor after a delay is still caught.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Only the first queued start is followed. The next screen is built from that intent's
			// component class name, and the intent is passed on as its own.
			screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	static void shot(Activity screen, int n) throws Exception {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measuring and laying out with EXACTLY specs forces the decor view to the bitmap's 480 by
		// 800 size before drawing. Without this it may have no size and draw nothing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		decor.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		// The name is the step number and the activity's simple class name; for example, step 2 of
		// a class named Home gives 2-Home.png. A file of the same name is overwritten.
		FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
