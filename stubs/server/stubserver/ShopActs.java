// Stands in for the food portal's API acts for shop lists, nearby and search.
package stubserver;

import java.util.ArrayList;
import java.util.List;

class ShopActs {
	/** Sort columns by the order values of Util.fillOrderToAdapter(1). */
	static final String[] ORDERS = { "posttime desc", "reviews desc", "sort1 desc", "sort2 desc", "sort3 desc",
			"avgprice asc", "avgprice desc" };

	/** A shop row with every key the callers read; avgsort is 0-5 when halved, else 0-10; juli from lat/lng. */
	static String select(boolean halved) {
		return "select sid, sids, aid, catid, name, subname, thumb, " + (halved ? "cast(avgsort as double)/2" : "avgsort")
				+ " as avgsort, avgprice, map_lat, map_lng, c_dianhua as tel, juli(map_lat,map_lng,?,?) as juli,"
				+ " posttime as \"time\", reviews from sc_shops where 1=1";
	}

	static void register(final StubServer s) throws Exception {
		// shopurl: a city's shops by area (a district takes its business areas), category and order;
		// with sids > 0, the other shops of that group instead
		s.act("shopurl", q -> {
			List<Object> args = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder(select(true));
			pos(q, args);
			if (q.getInt("sids", 0) > 0) {
				sql.append(" and sids=? and sid<>?");
				args.add(q.getInt("sids", 0));
				args.add(q.getInt("sid", 0));
				sql.append(" order by posttime desc, sid");
			} else
				order(q, filters(q, sql, args));
			return page(s, q, sql, args, 20);
		});

		// searchByKey: a city's shops whose name holds key, by area, category, order and price range
		s.act("searchByKey", q -> {
			List<Object> args = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder(select(false));
			pos(q, args);
			filters(q, sql, args);
			String key = q.get("key", "").trim();
			if (!key.isEmpty()) {
				sql.append(" and (name like ? or subname like ?)");
				args.add("%" + key + "%");
				args.add("%" + key + "%");
				if (q.page() == 1)
					log(s, q, key);
			}
			for (String p : new String[] { "price1", "price2" }) {
				if (!q.get(p, "").trim().isEmpty()) {
					sql.append(p.equals("price1") ? " and avgprice>=?" : " and avgprice<=?");
					args.add(q.getDouble(p, 0));
				}
			}
			return page(s, q, order(q, sql), args, 10);
		});

		// searchByLocat: shops nearest lat/lng
		s.act("searchByLocat", q -> nearest(s, q, 10));

		// searchByYY (shake): the shops nearest the phone, 3 by default; the search is logged
		s.act("searchByYY", q -> {
			log(s, q, "");
			return nearest(s, q, 3);
		});
	}

	static void pos(StubServer.Req q, List<Object> args) {
		args.add(q.getDouble("lat", 0));
		args.add(q.getDouble("lng", 0));
	}

	static StringBuilder filters(StubServer.Req q, StringBuilder sql, List<Object> args) {
		sql.append(" and city_id=?");
		args.add(q.getInt("city_id", 1));
		int aid = q.getInt("aid", 0);
		if (aid > 0) {
			sql.append(" and (aid=? or aid in (select aid from sc_area where pid=?))");
			args.add(aid);
			args.add(aid);
		}
		if (q.getInt("catid", 0) > 0) {
			sql.append(" and catid=?");
			args.add(q.getInt("catid", 0));
		}
		return sql;
	}

	static StringBuilder order(StubServer.Req q, StringBuilder sql) {
		int order = q.getInt("order", 0);
		return sql.append(" order by ").append(ORDERS[order >= 0 && order < ORDERS.length ? order : 0]).append(", sid");
	}

	static String nearest(StubServer s, StubServer.Req q, int pagesize) throws Exception {
		List<Object> args = new ArrayList<Object>();
		pos(q, args);
		StringBuilder sql = new StringBuilder(select(false)).append(" and (map_lat<>0 or map_lng<>0) order by distance(map_lat,map_lng,?,?), sid");
		pos(q, args);
		return page(s, q, sql, args, pagesize);
	}

	static String page(StubServer s, StubServer.Req q, StringBuilder sql, List<Object> args, int pagesize) throws Exception {
		sql.append(" limit ? offset ?");
		args.add(q.pagesize(pagesize));
		args.add(q.offset(pagesize));
		return s.rows(sql.toString(), args.toArray()).toString();
	}

	static void log(StubServer s, StubServer.Req q, String key) throws Exception {
		s.exec("insert into sc_search_log (city_id, keyword, lat, lng, posttime) values (?,?,?,?,?)", q.getInt("city_id", 0), key,
				q.getDouble("lat", 0), q.getDouble("lng", 0), StubServer.now());
	}
}
