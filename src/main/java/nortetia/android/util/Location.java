package nortetia.android.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

public class Location {
	/** The last known position as {lat, lng}, or {0, 0} when there is none. Does not wait. */
	public static double[] getBaiDuLocation(Context context) {
		BDLocation location = new LocationClient(context).getLastKnownLocation();
		if (location == null) return new double[] { 0, 0 };
		return new double[] { location.getLatitude(), location.getLongitude() };
	}
}
