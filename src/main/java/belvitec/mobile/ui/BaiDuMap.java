/*
 * Centres a PointMapView on a shop's position, passed as doubles "lat" and "lng", and draws the
 * device position from Location.getBaiDuLocation beside it. Nothing is returned to the caller.
 */
package belvitec.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import belvitec.mobile.R;

import nortetia.android.util.Location;

/**
 * Shows a shop's position (Bundle doubles "lat" and "lng") next to the device position.
 */
public class BaiDuMap extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.baidumap);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((TextView) findViewById(R.id.menu_text)).setText("商户位置");
		findViewById(R.id.menu_back).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		PointMapView map = (PointMapView) findViewById(R.id.bmapsView);
		// A key missing from the extras reads as 0.0.
		map.setCenter(extras.getDouble("lat"), extras.getDouble("lng"));
		// PointMapView drops a device position with a coordinate below 1, so an unknown location
		// is not drawn.
		map.setDevice(Location.getBaiDuLocation(this));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_back) {
			super.onBackPressed();
			finish();
		}
	}
}
