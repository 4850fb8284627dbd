// Stand-in for the Baidu Location SDK: one position fix, read from an android.location.Location.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

public class BDLocation {
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private final Context context;
	private final Location fix;
	private final int type;
	private String addr;

	BDLocation(Context context, Location fix, int type) {
		this.context = context;
		this.fix = fix;
		this.type = type;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	public int getLocType() {
		return type;
	}

	public float getSpeed() {
		return fix.getSpeed();
	}

	public int getSatelliteNumber() {
		return fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
	}

	/** The Geocoder's address for the fix (asked once), or "" when it gives none. */
	public String getAddrStr() {
		if (addr == null) {
			addr = "";
			try {
				List<Address> list = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
						sb.append(a.getAddressLine(i));
					}
					addr = sb.toString();
				}
			} catch (IOException e) {
				// no answer: the address stays empty
			}
		}
		return addr;
	}
}
