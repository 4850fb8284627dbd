// Stand-in for the Baidu Location SDK: fixes from Android's LocationManager, delivered on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final long DELAY = 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		public void run() {
			BDLocation location = getLastKnownLocation();
			if (location != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Starts delivery: a first fix after one second, then one every scan span. */
	public void start() {
		started = true;
		request();
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for a fix one second from now (the next scans follow from it); only while started. */
	public void requestLocation() {
		request();
	}

	public void requestOfflineLocation() {
		request();
	}

	private void request() {
		if (started) {
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, DELAY);
		}
	}

	/** The last GPS fix, else the last network fix, else null; answers at once on any thread. */
	public BDLocation getLastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix != null) {
			return new BDLocation(context, fix, BDLocation.TypeGpsLocation);
		}
		fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return fix == null ? null : new BDLocation(context, fix, BDLocation.TypeNetWorkLocation);
	}
}
