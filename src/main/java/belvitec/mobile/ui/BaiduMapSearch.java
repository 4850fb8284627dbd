/*
 * Lets the user mark a shop's position on a movable PointMapView. The view starts at the device
 * position and moves to the first Geocoder match for the "address" extra when there is one.
 * Touches then move the point. Submit returns the point as String extras "lat" and "lng" with six
 * decimals, and back leaves without a result.
 */
package belvitec.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import belvitec.mobile.R;
import belvitec.mobile.Util;

import nortetia.android.util.Location;

/**
 * Marks a position for the address in the "address" extra: starts at the geocoded address (or the
 * device position), the user moves the point by touching the map, and "submit" returns String
 * extras "lat" and "lng".
 */
public class BaiduMapSearch extends Activity implements View.OnClickListener {
	private PointMapView map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.baidumap);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((TextView) findViewById(R.id.menu_text)).setText("标注商户位置");
		findViewById(R.id.menu_back).setOnClickListener(this);
		View submit = findViewById(R.id.submit);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(this);

		double[] device = Location.getBaiDuLocation(this);
		map = (PointMapView) findViewById(R.id.bmapsView);
		map.setMovable(true);
		// Centring on the device first gives the map a position when geocoding finds nothing or
		// throws.
		map.setCenter(device[0], device[1]);
		try {
			// getFromLocationName runs synchronously. On an IOException, or when there are no
			// matches, the device centre stays.
			List<Address> found = new Geocoder(this).getFromLocationName(getIntent().getStringExtra("address"), 1);
			if (found != null && found.size() > 0)
				map.setCenter(found.get(0).getLatitude(), found.get(0).getLongitude());
		} catch (IOException e) {
			Log.e(Util.tag, String.valueOf(e.getMessage()));
		}
		// setDevice ignores a position with a coordinate below 1, so an unknown device position is
		// simply not drawn.
		map.setDevice(device);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			Intent data = new Intent();
			// Locale.US keeps a dot as the decimal separator whatever the phone's language, for
			// example 39.904200.
			data.putExtra("lat", String.format(Locale.US, "%.6f", map.getLat()));
			data.putExtra("lng", String.format(Locale.US, "%.6f", map.getLng()));
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.menu_back:
			super.onBackPressed();
			finish();
			break;
		}
	}
}
