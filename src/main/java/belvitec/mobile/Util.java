package belvitec.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import nortetia.android.ui.SimpleAdapter;
import nortetia.android.util.Sqlite3;
import nortetia.java.net.HttpClient;

/**
 * App-wide state (login, city, database path) and the helpers the screens share: server URLs,
 * pick lists, the bundled database's lookups and the album/picture loaders.
 */
public class Util {
	/** Logged-in member id, 0 when logged out. */
	public static int Uid = 0;
	public static int city = 1;
	public static String cityname = "北京";
	/** Path of the local database, set by Splash. */
	public static String dbfile;
	public static String tag = "belvitec";
	/** Profile of the logged-in member, filled by saveUserInfo. */
	public static Map<String, String> userinfo = new HashMap<String, String>();

	public static String qq_appid = "qq-app-id";
	public static String weibo_appkey = "weibo-app-key";
	public static String weixin_appkey = "weixin-app-key";

	private static final String API = "http://www.food-portal.example/app/mobile.php?act=";
	/** The acts that carry a password go over TLS. */
	private static final String SECURE_API = "https://www.food-portal.example/app/mobile.php?act=";
	public static final String AddReviewUrl = API + "AddReviewUrl";
	public static final String LoginUrl = SECURE_API + "LoginUrl";
	public static final String ModifyShopInfo = API + "ModifyShopInfo";
	public static final String UploadImage = API + "UploadImage";
	public static final String addAlbumName = API + "addAlbumName";
	public static final String addShop = API + "addShop";
	public static final String album = API + "album";
	public static final String albumList = API + "albumList";
	public static final String albumReview = API + "albumReview";
	public static final String couponurl = API + "couponurl";
	public static final String friend_msg = API + "friend_msg";
	public static final String getUserInfo = API + "getUserInfo";
	public static final String likealbum = API + "likealbum";
	public static final String modifyFace = API + "modifyFace";
	public static final String modifyUserInfo = API + "modifyUserInfo";
	public static final String myrecommen = API + "myrecommen";
	public static final String pictureByAlbumid = API + "pictureByAlbumid";
	public static final String recommendAlbum = API + "recommendAlbum";
	public static final String reg_url = SECURE_API + "reg_url";
	public static final String searchAlbumByKey = API + "searchAlbumByKey";
	public static final String searchAlbumByLoc = API + "searchAlbumByLoc";
	public static final String searchByKey = API + "searchByKey";
	public static final String searchByLocat = API + "searchByLocat";
	public static final String searchByYY = API + "searchByYY";
	public static final String searchByYYMeishi = API + "searchByYYMeishi";
	public static final String searchCouponByKey = API + "searchCouponByKey";
	public static final String send_msg = API + "send_msg";
	public static final String shopAlbum = API + "shopAlbum";
	public static final String shopInfo = API + "shopInfo";
	public static final String shopPicture = API + "shopPicture";
	public static final String shopReview = API + "shopReview";
	public static final String shopurl = API + "shopurl";
	public static final String userByPassport = API + "userByPassport";
	public static final String user_cuser_favorite = API + "user_cuser_favorite";
	public static final String user_favorite = API + "user_favorite";
	public static final String user_friend = API + "user_friend";
	public static final String user_gz = API + "user_gz";
	public static final String user_msg = API + "user_msg";
	public static final String user_photo = API + "user_photo";
	public static final String user_review = API + "user_review";
	public static final String user_shop = API + "user_shop";
	public static final String version = API + "version";

	/** Base POST parameters; a new mutable map on every call. */
	public static Map<String, Object> getMobile() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("client", "android");
		map.put("os_version", Build.VERSION.RELEASE);
		map.put("model", Build.MODEL);
		return map;
	}

	public static String getAppPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/belvitec";
	}

	/** Districts of a city: rows {aid, name}. */
	public static List<Map<String, String>> getAreaList(int city) {
		return rows("select aid,name from sc_area where pid=? and level=2 order by aid", String.valueOf(city));
	}

	/** Hot business areas of a city: rows {aid, name}. */
	public static List<Map<String, String>> getHotAreaList(int city) {
		return rows("select a.aid,a.name from sc_area as a,sc_area as b where a.pid=b.aid and b.pid=? and a.hot=1 order by a.aid",
				String.valueOf(city));
	}

	/** Shop categories: rows {catid, name}. */
	public static List<Map<String, String>> getShopCatid() {
		return rows("select catid,name from sc_shop_category order by catid");
	}

	/** Type picker: an "all" row, then the categories. */
	public static List<Map<String, String>> fillTypeToAdapter() {
		List<Map<String, String>> list = getShopCatid();
		list.add(0, row("catid", "0", "name", "全部分类"));
		return list;
	}

	/** Child areas of pid (a city's districts or a district's business areas): rows {aid, name, bname}. */
	public static List<Map<String, String>> fillAreaToAdapter(int pid) {
		return rows("select a.aid,a.name,b.name as bname from sc_area as a left join sc_area as b on a.pid=b.aid where a.pid=? order by a.aid",
				String.valueOf(pid));
	}

	/** Sort choices {name, val}: idtype 1 shops, 2 dishes, 3 coupons. */
	public static List<Map<String, String>> fillOrderToAdapter(int idtype) {
		String[] names;
		if (idtype == 1)
			names = new String[] { "默认排序", "点评最多", "口味最好", "环境最好", "服务最好", "人均由低到高", "人均由高到低" };
		else if (idtype == 2)
			names = new String[] { "默认排序", "距离最近", "喜欢最多", "评论最多" };
		else
			names = new String[] { "默认排序", "距离最近", "按人气排序", "费用由低到高", "费用从高到底" };
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < names.length; i++)
			list.add(row("name", names[i], "val", String.valueOf(i)));
		return list;
	}

	/** Upload kinds: catid 1 dish, 2 environment. */
	public static List<Map<String, String>> getPictureType() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(row("name", "菜品图片", "catid", "1"));
		list.add(row("name", "环境图片", "catid", "2"));
		return list;
	}

	/** Picture sources: catid 1 camera, 2 gallery. */
	public static List<Map<String, String>> getPictureForm() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(row("name", "拍照上传", "catid", "1"));
		list.add(row("name", "从相册选择", "catid", "2"));
		return list;
	}

	public static List<Map<String, String>> usersex() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(row("name", "保密", "val", "0"));
		list.add(row("name", "男", "val", "1"));
		list.add(row("name", "女", "val", "2"));
		return list;
	}

	/** Share targets as Share.java expects them: 1 QQ share, 2 QQ picture post, 3 Weibo, 4 WeChat. */
	public static List<Map<String, String>> getSharePlatform() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(row("name", "QQ空间", "val", "1"));
		list.add(row("name", "腾讯微博", "val", "2"));
		list.add(row("name", "新浪微博", "val", "3"));
		list.add(row("name", "微信好友", "val", "4"));
		return list;
	}

	/** Search keywords of one kind (1 shop, 2 dish, 3 coupon), newest first: rows {key}. */
	public static List<Map<String, String>> getSearchHistory(int keyType) {
		return rows("select keyword as key from sc_search_history where key_type=? order by posttime desc,id desc",
				String.valueOf(keyType));
	}

	/** Records a keyword, or refreshes its time when it is already there. */
	public static void saveSeachKey(String key, int type, Sqlite3 db) {
		if (key == null || key.equals(""))
			return;
		Cursor cur = db.query("select id from sc_search_history where keyword=? and key_type=?",
				new String[] { key, String.valueOf(type) });
		boolean found = cur != null && cur.moveToFirst();
		if (cur != null)
			cur.close();
		if (found)
			db.exec("update sc_search_history set posttime=datetime('now','localtime') where keyword=? and key_type=?",
					new Object[] { key, type });
		else
			db.exec("insert into sc_search_history (keyword,key_type) values (?,?)", new Object[] { key, type });
	}

	/** First column col of the first row of sql, or null. */
	public static String getColumnByIndex(String sql, int col) {
		Sqlite3 db = new Sqlite3(dbfile);
		String value = db.getRow(sql, col);
		db.close();
		return value;
	}

	/** Stores a shop row from the server, as GJSearch does: insert, or update when time changed. */
	public static void syncSaveShopData(Sqlite3 db, String sid, String time, JSONObject row) {
		try {
			Object[] args = { row.getInt("sids"), row.getInt("aid"), row.getInt("catid"), row.getString("name"),
					row.getString("tel"), row.getString("thumb"), row.getString("map_lng"), row.getString("map_lat"),
					row.getString("avgsort"), row.getString("avgprice"), time, row.getString("reviews"), sid };
			Cursor cur = db.query("select posttime from sc_shops where sid=?", new String[] { sid });
			boolean found = false;
			String posttime = null;
			if (cur != null) {
				if (cur.moveToFirst()) {
					found = true;
					posttime = cur.getString(0);
				}
				cur.close();
			}
			if (!found)
				db.exec("insert into sc_shops (sids,aid,catid,name,c_dianhua,thumb,map_lng,map_lat,avgsort,avgprice,posttime,reviews,sid) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
						args);
			else if (!time.equals(posttime))
				db.exec("update sc_shops set sids=?,aid=?,catid=?,name=?,c_dianhua=?,thumb=?,map_lng=?,map_lat=?,avgsort=?,avgprice=?,posttime=?,reviews=? where sid=?",
						args);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		} catch (android.database.SQLException e) {
			// Another fetch stored this shop first.
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * The stored shop as shop.Info and shop.Detaile read it: every column as text, start1..start5
	 * as drawable ids (avgsort out of 10, same rule as shop.Info) and thumb as a full local path.
	 */
	public static Map<String, String> getShopInfo(int sid) {
		List<Map<String, String>> list = rows("select * from sc_shops where sid=?", String.valueOf(sid));
		Map<String, String> map = list.isEmpty() ? new HashMap<String, String>() : list.get(0);
		String[] keys = { "name", "content", "description", "c_yyeshijian", "c_gongjiao", "c_dianhua", "c_xxdizhi",
				"avgprice", "sort1", "sort2", "sort3", "thumb", "map_lat", "map_lng" };
		for (String k : keys)
			if (map.get(k) == null)
				map.put(k, "");
		if (map.get("sids") == null)
			map.put("sids", "0");
		float size = map.get("avgsort") == null || map.get("avgsort").equals("") ? 0 : Float.parseFloat(map.get("avgsort")) / 2;
		for (int n = 1; n <= 5; n++)
			map.put("start" + n, String.format(Locale.CHINA, "%d",
					size >= n ? R.drawable.start_02 : (size > n - 1 ? R.drawable.start_01 : R.drawable.start_00)));
		map.put("thumb", String.format("%s/%s", getAppPath(), map.get("thumb")));
		return map;
	}

	/** Stores a third-party login for uid; an empty psuid removes it (unbind). */
	public static void updatePassport(int uid, String psname, String psuid, String token, String expires) {
		Sqlite3 db = new Sqlite3(dbfile);
		db.exec("delete from sc_passport where uid=? and psname=?", new Object[] { uid, psname });
		if (psuid != null && !psuid.equals(""))
			db.exec("insert into sc_passport (uid,psname,psuid,access_token,expired) values (?,?,?,?,?)",
					new Object[] { uid, psname, psuid, token, expires });
		db.close();
	}

	/** The logged-in member's stored login for psname: {psuid, access_token, expired}, or null. */
	public static Map<String, String> getPassport(String psname) {
		List<Map<String, String>> list = rows("select psuid,access_token,expired from sc_passport where uid=? and psname=?",
				String.valueOf(Uid), psname);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Keeps the member's profile and takes the uid from it. */
	public static void saveUserInfo(JSONObject json) {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String k = it.next();
			userinfo.put(k, json.optString(k));
		}
		Uid = json.optInt("uid", Uid);
	}

	/** The member bound to a third-party login; uid 0 when none. Null when the server fails. */
	public static JSONObject getUserByPassport(String psname, String openid, String token, String expires) {
		Map<String, Object> params = getMobile();
		params.put("psname", psname);
		params.put("openid", openid);
		params.put("token", token);
		params.put("expires", expires);
		return new HttpClient().getJSON(userByPassport, params);
	}

	/** Great-circle distance as text, e.g. "350m" or "1.2km". */
	public static String getJuLi(double lng1, double lat1, double lng2, double lat2) {
		double r = Math.PI / 180;
		double a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
		double d = 2 * 6378137 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
		return d < 1000 ? String.format(Locale.CHINA, "%dm", Math.round(d))
				: String.format(Locale.CHINA, "%.1fkm", d / 1000);
	}

	/** The shop's dish albums from the server: rows {albumid, name}. */
	public static List<Map<String, String>> getAlbumList(int sid) {
		Map<String, Object> params = getMobile();
		params.put("sid", sid);
		return jsonRows(albumList, params);
	}

	public static List<Map<String, String>> getAlbumListOffline(int sid) {
		return rows("select albumid,name from sc_shop_dishes where sid=? order by posttime desc", String.valueOf(sid));
	}

	/** Posts each dish album of the shop to h (arg1 2, obj the row map) from a worker thread. */
	public static void getShopAlbum(int sid, int type, Handler h) {
		postImages(shopAlbum, sid, type, h);
	}

	/** Stored dish albums of the shop, added to adp with the same keys as getShopAlbum. */
	public static void getShopAlbumOffline(int sid, int type, SimpleAdapter adp) {
		List<Map<String, String>> list = rows("select a.sid,a.albumid,a.name,a.thumb,a.likes,a.comments,a.num,b.name as title "
				+ "from sc_shop_dishes as a left join sc_shops as b on a.sid=b.sid where a.sid=? order by a.posttime desc",
				String.valueOf(sid));
		for (Map<String, String> map : list)
			adp.addObject(image(map));
	}

	/** Loads the shop's environment pictures from the server into adp (added on the main thread). */
	public static void getShopPicture(int sid, int type, final SimpleAdapter adp) {
		postImages(shopPicture, sid, type, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean handleMessage(Message msg) {
				adp.addObject((Map<String, String>) msg.obj);
				return true;
			}
		}));
	}

	private static void postImages(final String url, final int sid, final int type, final Handler h) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = getMobile();
				params.put("sid", sid);
				params.put("type", type);
				for (Map<String, String> map : jsonRows(url, params)) {
					Message msg = new Message();
					msg.arg1 = 2;
					msg.obj = image(map);
					h.sendMessage(msg);
				}
			}
		}).start();
	}

	/** Sets file (cache path of thumb), url when not cached, and thumb to the file or noimg. */
	private static Map<String, String> image(Map<String, String> map) {
		String thumb = map.get("thumb");
		map.put("file", String.format("%s/%s", getAppPath(), thumb));
		if (new File(map.get("file")).exists()) {
			map.put("thumb", map.get("file"));
		} else {
			map.put("url", String.format("http://www.food-portal.example/%s", thumb));
			map.put("thumb", String.format("%s/uploads/noimg.gif", getAppPath()));
		}
		return map;
	}

	/** A JSONArray answer as rows of text values; empty when the request or parse fails. */
	private static List<Map<String, String>> jsonRows(String url, Map<String, Object> params) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String html = new HttpClient().getHtml(url, "utf-8", params);
		if (html == null || html.equals(""))
			return list;
		try {
			JSONArray json = new JSONArray(html);
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> it = item.keys();
				while (it.hasNext()) {
					String k = it.next();
					map.put(k, item.optString(k));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		}
		return list;
	}

	/** Runs a query on the local database; rows are mutable maps of column name to text. */
	private static List<Map<String, String>> rows(String sql, String... args) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Sqlite3 db = new Sqlite3(dbfile);
		Cursor cur = db.query(sql, args);
		if (cur != null) {
			while (cur.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cur.getColumnCount(); i++)
					map.put(cur.getColumnName(i), cur.getString(i));
				list.add(map);
			}
			cur.close();
		}
		db.close();
		return list;
	}

	private static Map<String, String> row(String k1, String v1, String k2, String v2) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(k1, v1);
		map.put(k2, v2);
		return map;
	}
}
