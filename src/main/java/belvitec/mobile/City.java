/*
 * Lists the areas stored in the local database whose parent is the "pid" extra and whose depth is
 * the "level" extra, then returns the one the user taps to the caller. onCreate reads every
 * matching row into areas once. The list adapter and onItemClick both index that same list, so a
 * tapped position maps straight to its row. The back button finishes without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package belvitec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nortetia.android.util.Sqlite3;

/**
 * Picks an area from the bundled database: a city (level 1), a district (level 2) or a business
 * area (level 3) under the parent given by the "pid" extra. The pick is returned as "cid" (the
 * area's aid) and "name".
 */
public class City extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private List<Map<String, String>> areas = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.city);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Without extras, pid is 0 and level is 1, so the query asks for level-1 rows whose pid is
		// 0.
		int pid = getIntent().getIntExtra("pid", 0);
		int level = getIntent().getIntExtra("level", 1);
		// The title index is clamped: level 1 or less shows the first title, 3 or more the last, 2
		// the middle one.
		String[] titles = { "选择城市", "选择区域", "选择商区" };
		((TextView) findViewById(R.id.menu_text)).setText(titles[level < 2 ? 0 : level > 2 ? 2 : 1]);
		findViewById(R.id.menu_back).setOnClickListener(this);

		Sqlite3 db = new Sqlite3(Util.dbfile);
		Cursor c = db.query("select aid,name from sc_area where pid=? and level=? order by aid",
				new String[] { String.valueOf(pid), String.valueOf(level) });
		// A null cursor leaves areas empty and the list shows no rows. The cursor and database are
		// closed before the adapter is built, because the adapter only needs the copied maps.
		while (c != null && c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("aid", c.getString(0));
			map.put("name", c.getString(1));
			areas.add(map);
		}
		if (c != null)
			c.close();
		db.close();

		ListView list = (ListView) findViewById(R.id.city_listview);
		list.setAdapter(new SimpleAdapter(this, areas, R.layout.city_item, new String[] { "name" }, new int[] { R.id.city_name }));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> map = areas.get(position);
		Intent data = new Intent();
		// aid was copied out as text, so it is parsed back to an int for "cid".
		data.putExtra("cid", Integer.parseInt(map.get("aid")));
		data.putExtra("name", map.get("name"));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_back) {
			super.onBackPressed();
			finish();
		}
	}
}
