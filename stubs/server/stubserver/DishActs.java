// Stands in for the food portal's API acts for dishes: lists, nearby, search, recommendations and the dish page.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class DishActs {
	/**
	 * A dish row with every key the dish screens read: its shop's name, score (avgsort, 0-10, or
	 * stars 0-5 where the caller shows it unhalved), area, category and position, juli from the
	 * lat/lng sent, the dish's time and the shop's addtime (the cache compares them).
	 */
	static final String ROW = "select d.sid, d.albumid, d.name as title, s.name, s.subname, d.thumb, d.thumb as filename, %s as avgsort,"
			+ " s.aid, s.catid, s.map_lat, s.map_lng, %s as juli, d.des, d.tj_des, d.comments, d.likes, d.posttime as time, s.posttime as addtime"
			+ " from sc_shop_dishes d join sc_shops s on d.sid = s.sid where s.city_id = ?";

	/** Orders as Util.fillOrderToAdapter(2) offers them: default, nearest, most liked, most reviewed. */
	static final String[] ORDER = { "d.posttime desc, d.albumid", "distance(s.map_lat, s.map_lng, ?, ?), d.albumid",
			"d.likes desc, d.albumid", "d.comments desc, d.albumid" };

	static void register(final StubServer s) throws Exception {
		// album: the city's dishes by area (a district takes in its business areas), category and order
		s.act("album", q -> filtered(s, q, false));
		// recommendAlbum: the city's recommended dishes, in the portal's order unless another is chosen
		s.act("recommendAlbum", q -> filtered(s, q, true));
		// searchAlbumByLoc and the shake search: the city's dishes nearest the position sent
		s.act("searchAlbumByLoc", q -> page(s, q, false, "", new ArrayList<Object>(), ORDER[1]));
		s.act("searchByYYMeishi", q -> page(s, q, false, "", new ArrayList<Object>(), ORDER[1]));
		// searchAlbumByKey: dishes whose name or shop name holds the keyword, newest first
		s.act("searchAlbumByKey", q -> {
			List<Object> args = new ArrayList<Object>();
			args.add("%" + q.get("key", "") + "%");
			args.add("%" + q.get("key", "") + "%");
			return page(s, q, false, " and (d.name like ? or s.name like ?)", args, ORDER[0]);
		});
		// myrecommen: a member's reason and features for a shop's dish, which joins the recommended list
		s.act("myrecommen", q -> {
			if (s.row("select uid from sc_members where uid = ?", q.getInt("uid", 0)) == null) return StubServer.error("请先登录").toString();
			JSONObject d = s.row("select recommend, listorder from sc_shop_dishes where albumid = ? and sid = ?", q.getInt("albumid", 0), q.getInt("sid", 0));
			if (d == null) return StubServer.error("该菜品不存在").toString();
			int order = d.getInt("recommend") == 1 ? d.getInt("listorder") : Integer.parseInt(s.one("select max(listorder) + 1 from sc_shop_dishes"));
			s.exec("update sc_shop_dishes set tj_des = ?, des = ?, recommend = 1, listorder = ?, posttime = ? where albumid = ?",
					q.get("info", ""), q.get("des", ""), order, StubServer.now(), q.getInt("albumid", 0));
			return StubServer.ok("推荐成功，谢谢您的分享").toString();
		});
	}

	private static String filtered(StubServer s, StubServer.Req q, boolean recommended) throws Exception {
		String where = recommended ? " and d.recommend = 1" : "";
		List<Object> args = new ArrayList<Object>();
		int aid = q.getInt("aid", 0), catid = q.getInt("catid", 0), order = q.getInt("order", 0);
		if (aid > 0) {
			where += " and s.aid in (select aid from sc_area where aid = ? or pid = ?)";
			args.add(aid);
			args.add(aid);
		}
		if (catid > 0) {
			where += " and s.catid = ?";
			args.add(catid);
		}
		String by = order > 0 && order < ORDER.length ? ORDER[order] : recommended ? "d.listorder, d.albumid" : ORDER[0];
		return page(s, q, recommended, where, args, by);
	}

	/** One page of dish rows of the city; juli is empty when no position was sent. */
	private static String page(StubServer s, StubServer.Req q, boolean stars, String where, List<Object> args, String order) throws Exception {
		boolean at = q.get("lat") != null && q.get("lng") != null;
		double lat = q.getDouble("lat", 0), lng = q.getDouble("lng", 0);
		List<Object> a = new ArrayList<Object>();
		if (at) {
			a.add(lat);
			a.add(lng);
		}
		a.add(q.getInt("city_id", 1));
		a.addAll(args);
		if (order.contains("?")) {
			a.add(lat);
			a.add(lng);
		}
		a.add(q.pagesize(10));
		a.add(q.offset(10));
		if (order.contains("distance")) where += " and (s.map_lat <> 0 or s.map_lng <> 0)";
		String sql = String.format(ROW, stars ? "cast(s.avgsort as double) / 2" : "s.avgsort", at ? "juli(s.map_lat, s.map_lng, ?, ?)" : "''");
		return s.rows(sql + where + " order by " + order + " limit ? offset ?", a.toArray()).toString();
	}
}
