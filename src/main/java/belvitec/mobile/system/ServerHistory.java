/*
 * Runs one worker thread for as long as the service lives. On its first pass, and every 120th pass
 * after that, it refreshes the recommended dishes the widgets show. On every pass while Util.Uid
 * is positive, it polls private messages. Recommendations are written into sc_shop_dishes,
 * sc_shops and sc_recommend, and their thumbnails are cached under the app folder before both
 * widgets refresh. Each new message becomes a broadcast to MReceiver. seen and msgUid are used
 * only on the worker thread and keep a message from being sent twice to the same member.
 */
package belvitec.mobile.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belvitec.mobile.Util;
import belvitec.mobile.ui.Widget;
import belvitec.mobile.ui.Widget3;

import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * Background worker started by Splash. It keeps the recommended dishes that the home-screen
 * widgets show up to date (at start, then hourly) and, while a member is logged in, polls for new
 * private messages every 30 s and broadcasts each one to MReceiver.
 */
public class ServerHistory extends Service implements Runnable {
	/**
	 * Declared volatile so the worker thread sees the false written by onDestroy on another
	 * thread.
	 */
	private volatile boolean running;
	private Thread worker;
	/** Messages already handed on (pmid|content) for the member msgUid. */
	private Set<String> seen = new HashSet<String>();
	private int msgUid = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public void onDestroy() {
		running = false;
		// The interrupt wakes the worker from its 30 s sleep, and the loop breaks on the
		// InterruptedException instead of waiting out the pause.
		worker.interrupt();
		super.onDestroy();
	}

	@Override
	public void run() {
		for (int i = 0; running; i++) {
			// i counts 30 s passes, so 120 passes are 3600 s: recommendations load on pass 0 and
			// then about once an hour.
			if (i % 120 == 0)
				updateRecommend();
			// Util.Uid is read on each pass, so a login or logout takes effect within 30 s without
			// restarting the service.
			if (Util.Uid > 0)
				checkMessages();
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** Stores the city's first three recommended dishes, fetches their pictures and refreshes the widgets. */
	private void updateRecommend() {
		Map<String, Object> params = Util.getMobile();
		params.put("city_id", Util.city);
		params.put("page", 1);
		params.put("pagesize", 3);
		String html = new HttpClient().getHtml(Util.recommendAlbum, "UTF-8", params);
		if (html == null || html.equals(""))
			return;
		Sqlite3 db = new Sqlite3(Util.dbfile);
		try {
			JSONArray rows = new JSONArray(html);
			// The old r_type 1 rows are deleted only after the answer has parsed as an array, so
			// an empty or unparsable reply keeps the previous recommendations.
			db.exec("delete from sc_recommend where r_type=1");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				int albumid = row.getInt("albumid");
				int sid = row.getInt("sid");
				String thumb = row.getString("thumb");
				Object[] dish = { sid, row.getString("title"), thumb, row.optString("des"), row.getString("tj_des"),
						row.optInt("comments"), row.optInt("likes"), row.optString("time"), albumid };
				db.exec("update sc_shop_dishes set sid=?,name=?,thumb=?,des=?,tj_des=?,comments=?,likes=?,posttime=?,thumb_type=1 where albumid=?", dish);
				// The update followed by this insert-where-not-exists acts as an upsert keyed on
				// albumid, so a stored dish keeps its single row and a new dish gets exactly one.
				db.exec("insert into sc_shop_dishes (sid,name,thumb,des,tj_des,comments,likes,posttime,albumid,thumb_type) select ?,?,?,?,?,?,?,?,?,1 where not exists (select 1 from sc_shop_dishes where albumid=?)",
						new Object[] { dish[0], dish[1], dish[2], dish[3], dish[4], dish[5], dish[6], dish[7], albumid, albumid });
				Object[] shop = { row.getString("name"), row.getString("subname"), row.optString("avgsort"), sid };
				db.exec("update sc_shops set name=?,subname=?,avgsort=? where sid=?", shop);
				// A shop first seen here gets posttime 1, so a later Util.syncSaveShopData call
				// with any other time replaces this partial row.
				db.exec("insert into sc_shops (name,subname,avgsort,sid,posttime) select ?,?,?,?,1 where not exists (select 1 from sc_shops where sid=?)",
						new Object[] { shop[0], shop[1], shop[2], sid, sid });
				// listorder is the row's position in the answer, which keeps the server's order.
				db.exec("insert into sc_recommend (pid,r_type,listorder) values (?,1,?)", new Object[] { albumid, i });
				download(thumb);
			}
		} catch (JSONException e) {
			Log.e(Util.tag, String.valueOf(e.getMessage()));
		} finally {
			db.close();
		}
		// Reached whenever the server answered, even after a parse error, so the widgets redraw
		// from whatever is stored.
		new Widget().Refresh(this);
		new Widget3().Refresh(this);
	}

	private void download(String thumb) {
		// The thumbnail's server-relative path also serves as its cache path under the app folder,
		// which is where Util looks for cached pictures.
		File file = new File(Util.getAppPath() + "/" + thumb);
		if (file.exists())
			return;
		file.getParentFile().mkdirs();
		try {
			new HttpClient().downFile("http://www.food-portal.example/" + thumb, null, file.getPath(), "UTF-8");
		} catch (Exception e) {
			// No picture (or a failed request): drop the partial file so the next round tries again.
			file.delete();
			Log.e(Util.tag, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Asks for the member's private-message list and broadcasts each unread one not handed on before.
	 */
	private void checkMessages() {
		int uid = Util.Uid;
		Map<String, Object> params = Util.getMobile();
		params.put("uid", uid);
		params.put("type", "sixin");
		params.put("page", 1);
		params.put("pagesize", 10);
		String html = new HttpClient().getHtml(Util.user_msg, "UTF-8", params);
		if (html == null || html.equals(""))
			return;
		// When the member has changed since the last good poll, seen is cleared, so the earlier
		// member's keys cannot hide the new member's messages.
		if (uid != msgUid)
			seen.clear();
		try {
			JSONArray rows = new JSONArray(html);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (!row.optString("new").equals("1"))
					continue;
				// Set.add returns false for a key already present. Because content is part of the
				// key, new text under the same pmid is broadcast again.
				if (seen.add(row.getString("pmid") + "|" + row.getString("content"))) {
					JSONObject msg = new JSONObject();
					msg.put("fuid", row.getInt("uid"));
					msg.put("ruid", uid);
					msg.put("content", row.getString("content"));
					msg.put("username", row.getString("username"));
					msg.put("time", row.getString("time"));
					Intent intent = new Intent(this, MReceiver.class);
					intent.putExtra("msg", msg.toString());
					sendBroadcast(intent);
				}
			}
			// msgUid is recorded only after the whole list parsed, so after a JSON error the
			// member check runs again on the next poll.
			msgUid = uid;
		} catch (JSONException e) {
			Log.e(Util.tag, String.valueOf(e.getMessage()));
		}
	}
}
