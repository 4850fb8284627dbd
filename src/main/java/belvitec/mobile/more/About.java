/*
 * Shows the fixed "about us" screen under the shared custom title bar and reports each visit to
 * Baidu Mobile Statistics through StatService.
 */
package belvitec.mobile.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import belvitec.mobile.R;

/**
 * "About" screen: two fixed texts from the string resources.
 */
public class About extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, and setFeatureInt may only
		// run after it, so these calls keep this order.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.more_about);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		((TextView) findViewById(R.id.menu_text)).setText("关于我们");
		findViewById(R.id.menu_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_back) {
			super.onBackPressed();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause are paired so the span the screen is visible is counted
		// as one page visit.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
