// Stands in for the food portal's API acts for the shop page, details, reviews and pictures.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopInfoActs {
	static void register(final StubServer s) throws Exception {
		// shopInfo: the shop's details and its newest review as "rev"; "" for an unknown shop
		s.act("shopInfo", q -> {
			int sid = q.getInt("sid", 0);
			JSONObject o = s.row("select sids, avgsort, avgprice, sort1, sort2, sort3, c_xxdizhi, c_kaojin, c_yyeshijian, c_gongjiao, content, description, c_dianhua, thumb, aid, catid, map_lat, map_lng"
					+ " from sc_shops where sid=?", sid);
			if (o == null) return "";
			JSONArray rev = reviews(s, sid, 1, 0);
			if (rev.length() > 0) o.put("rev", rev.get(0));
			return o.toString();
		});

		// shopReview: a page of the shop's own reviews (not its dishes'), newest first; "" when none
		s.act("shopReview", q -> {
			JSONArray a = reviews(s, q.getInt("sid", 0), q.pagesize(20), q.offset(20));
			return a.length() == 0 ? "" : a.toString();
		});

		// ModifyShopInfo: a member edits the shop's details
		s.act("ModifyShopInfo", q -> {
			if (s.one("select uid from sc_members where uid=?", q.getInt("uid", 0)) == null)
				return StubServer.error("请先登录").toString();
			int n = s.exec("update sc_shops set content=?, description=?, c_yyeshijian=?, c_gongjiao=?, c_xxdizhi=?, c_dianhua=? where sid=?",
					q.get("content", ""), q.get("description", ""), q.get("c_yyeshijian", ""), q.get("c_gongjiao", ""),
					q.get("c_xxdizhi", ""), q.get("c_dianhua", ""), q.getInt("sid", 0));
			return (n > 0 ? StubServer.ok("商户信息修改成功") : StubServer.error("该商户不存在")).toString();
		});

		// sendFavorites: adds the shop (id) to the member's favourites once
		s.act("sendFavorites", q -> {
			int uid = q.getInt("uid", 0), sid = q.getInt("id", 0);
			String idtype = q.get("idtype", "subject");
			if (s.one("select uid from sc_members where uid=?", uid) == null) return StubServer.error("请先登录").toString();
			if (s.one("select sid from sc_shops where sid=?", sid) == null) return StubServer.error("该商户不存在").toString();
			if (s.one("select id from sc_favorite where uid=? and sid=? and idtype=?", uid, sid, idtype) != null)
				return StubServer.error("您已经收藏过该商户").toString();
			s.insert("insert into sc_favorite (uid, sid, idtype, posttime) values (?,?,?,?)", uid, sid, idtype, StubServer.now());
			return StubServer.ok("收藏成功").toString();
		});

		// shopPicture: the shop's environment pictures, newest first
		s.act("shopPicture", q -> s.rows("select filename as thumb, name from sc_pictures where sid=? and images_type=2 order by posttime desc, picid desc",
				q.getInt("sid", 0)).toString());
	}

	private static JSONArray reviews(StubServer s, int sid, int limit, int offset) throws Exception {
		return s.rows("select m.face, r.stars, m.username, r.price, r.sort1, r.sort2, r.sort3, r.content, r.posttime"
				+ " from sc_reviews as r join sc_members as m on m.uid=r.uid where r.sid=? and r.albumid=0"
				+ " order by r.posttime desc, r.rid desc limit ? offset ?", sid, limit, offset);
	}
}
