package belvitec.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import nortetia.android.util.Sqlite3;
import stubserver.StubServer;

/** Shared test set-up: a fresh stand-in server for each test class, the installed database and the device position. */
@RunWith(AppTestCase.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the stand-in server's https in the same JVM
public abstract class AppTestCase {
	/** Robolectric's runner, with org.apache.http taken whole from httpclient: android-all's few old classes of it (SSLSocketFactory) can't serve https. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void installApp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Util.Uid = 0;
		Util.city = 1;
		Util.cityname = "北京";
		Util.dbfile = Util.getAppPath() + "/belvitec.db";
		Sqlite3.exportRresourceToSD(ctx, R.raw.belvitec, Util.dbfile);
		Sqlite3.exportRresourceToSD(ctx, R.drawable.noimg, Util.getAppPath() + "/uploads/noimg.gif");
		setPosition(39.9087, 116.3975);
	}

	/** Lets the screens' half-second timers and workers finish inside the test that started them. */
	@After
	public void settle() throws InterruptedException {
		idle(700);
	}

	/** The device's geocoder, for tests that name it in @Config(shadows): one address line for any position, one known address. */
	@Implements(Geocoder.class)
	public static class TestGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "北京市东城区东长安街");
			return Collections.singletonList(a);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address a = new Address(Locale.CHINA);
			a.setLatitude(39.9925);
			a.setLongitude(116.3376);
			return name.equals("海淀区成府路1号") ? Collections.singletonList(a) : Collections.<Address>emptyList();
		}
	}

	/** Sets the device's last known GPS and network fix. */
	protected static void setPosition(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			android.location.Location fix = new android.location.Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
	}

	/** Lets worker threads run for about ms milliseconds while the main looper handles what they post. */
	protected static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r on the main thread while the server holds its answers: fails if r waited there for the network. */
	protected static void offMainThread(Runnable r) {
		server.hold();
		r.run();
		assertTrue("network request on the main thread", server.open());
	}

	/** Runs the main looper until the condition holds (ten seconds at most). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out waiting", condition.call());
	}
}
