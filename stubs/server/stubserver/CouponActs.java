// Stands in for the food portal's API acts for coupons: lists, nearby, search and sending to a phone.
package stubserver;

import java.util.ArrayList;
import java.util.List;

class CouponActs {
	/** Sort orders by the `order` value, as Util.fillOrderToAdapter(3) lists them. */
	static final String[] ORDERS = { "c.dateline desc", "distance(s.map_lat,s.map_lng,?,?)", "c.prints desc",
			"s.avgprice", "s.avgprice desc" };

	static void register(final StubServer s) throws Exception {
		// couponurl: idtype 1 = nearest first; otherwise filtered by aid (a district takes in its business
		// areas), catid and sorted by order
		s.act("couponurl", q -> {
			List<Object> args = new ArrayList<Object>();
			String where = "";
			if (q.getInt("aid", 0) > 0) {
				where += " and (s.aid=? or s.aid in (select aid from sc_area where pid=?))";
				args.add(q.getInt("aid", 0));
				args.add(q.getInt("aid", 0));
			}
			if (q.getInt("catid", 0) > 0) {
				where += " and s.catid=?";
				args.add(q.getInt("catid", 0));
			}
			int order = q.getInt("idtype", 0) == 1 ? 1 : q.getInt("order", 0);
			return list(s, q, where, ORDERS[order >= 0 && order < ORDERS.length ? order : 0], args);
		});

		// searchCouponByKey: the keyword in the coupon's title or text or the shop's name, newest first
		s.act("searchCouponByKey", q -> {
			String k = "%" + q.get("key", "") + "%";
			List<Object> args = new ArrayList<Object>();
			args.add(k);
			args.add(k);
			args.add(k);
			return list(s, q, " and (c.des like ? or c.content like ? or s.name like ?)", ORDERS[0], args);
		});

		// printCoupon: records the phone the coupon is sent to and counts it
		s.act("printCoupon", q -> {
			int cid = q.getInt("cid", 0);
			if (s.row("select couponid from sc_coupon where couponid=?", cid) == null)
				return StubServer.error("优惠券不存在").toString();
			s.insert("insert into sc_coupon_print (couponid,uid,phone,posttime) values (?,?,?,?)", cid, q.getInt("uid", 0),
					q.get("phone", ""), StubServer.now());
			s.exec("update sc_coupon set prints=prints+1 where couponid=?", cid);
			return StubServer.ok("优惠券已发送到手机" + q.get("phone", "")).toString();
		});
	}

	/** One page of the city's coupons with their shops (avgsort 0-5, as coupon.Info shows it): where and its args, then the sort. */
	static String list(StubServer s, StubServer.Req q, String where, String order, List<Object> whereArgs) throws Exception {
		double lat = q.getDouble("lat", 0), lng = q.getDouble("lng", 0);
		List<Object> args = new ArrayList<Object>();
		args.add(lat);
		args.add(lng);
		args.add(q.getInt("city_id", 1));
		args.addAll(whereArgs);
		if (order.contains("distance")) where += " and (s.map_lat<>0 or s.map_lng<>0)";
		if (order.contains("?")) {
			args.add(lat);
			args.add(lng);
		}
		args.add(q.pagesize(10));
		args.add(q.offset(10));
		return s.rows("select c.couponid, c.sid, s.name, c.des, c.content, c.thumb, c.picture, c.endtime, c.dateline,"
				+ " juli(s.map_lat,s.map_lng,?,?) as juli, s.subname, s.c_dianhua, s.c_xxdizhi, cast(s.avgsort as double)/2 as avgsort, s.map_lng, s.map_lat,"
				+ " s.aid, s.catid from sc_coupon as c join sc_shops as s on c.sid=s.sid where s.city_id=?" + where
				+ " order by " + order + ", c.couponid desc limit ? offset ?", args.toArray()).toString();
	}
}
