// Stands in for the food portal's API acts for member lists and messages: favourites, shops, reviews, pictures, friends and private messages.
package stubserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

class MemberListActs {
	/** Shop row as the member's shop lists read it; avgsort on the five-star scale those screens draw. */
	static final String SHOP = "select s.sid, s.name, s.thumb, s.avgsort/2.0 as avgsort, s.avgprice, s.map_lat, s.map_lng, s.c_dianhua, juli(s.map_lat, s.map_lng, ?, ?) as juli from sc_shops s ";

	static void register(final StubServer s) throws Exception {
		// user_favorite: the shops uid added to favourites, newest first, with the distance from lat/lng
		s.act("user_favorite", q -> s.rows(SHOP + "join sc_favorite f on f.sid=s.sid where f.uid=? and f.idtype='subject' order by f.id desc limit ? offset ?",
				q.getDouble("lat", 0), q.getDouble("lng", 0), q.getInt("uid", 0), q.pagesize(10), q.offset(10)).toString());

		// user_cuser_favorite: removes the shops in sids (a list's text, "[12, 34]") from uid's favourites
		s.act("user_cuser_favorite", q -> {
			Matcher m = Pattern.compile("\\d+").matcher(q.get("sids", ""));
			int n = 0;
			while (m.find())
				n += s.exec("delete from sc_favorite where uid=? and sid=?", q.getInt("uid", 0), Integer.parseInt(m.group()));
			return (n > 0 ? StubServer.ok("已取消收藏") : StubServer.error("没有可取消的收藏")).toString();
		});

		// user_shop: the shops uid added, newest first
		s.act("user_shop", q -> s.rows(SHOP + "where s.uid=? order by s.sid desc limit ? offset ?",
				q.getDouble("lat", 0), q.getDouble("lng", 0), q.getInt("uid", 0), q.pagesize(10), q.offset(10)).toString());

		// user_review: uid's shop reviews (type shop) or dish reviews (type meishi, with the dish picture and the review's stars as avgsort 0-10)
		s.act("user_review", q -> {
			String cols = "select s.name, s.subname, r.content, r.posttime as time, s.map_lng, s.map_lat, ";
			String sql = "meishi".equals(q.get("type"))
					? cols + "d.thumb, d.name as title, r.stars*2 as avgsort from sc_reviews r join sc_shop_dishes d on d.albumid=r.albumid join sc_shops s on s.sid=d.sid where r.uid=? and r.albumid>0"
					: cols + "r.price, r.sort1, r.sort2, r.sort3, r.stars from sc_reviews r join sc_shops s on s.sid=r.sid where r.uid=? and r.albumid=0";
			return s.rows(sql + " order by r.posttime desc, r.rid desc limit ? offset ?", q.getInt("uid", 0), q.pagesize(10), q.offset(10)).toString();
		});

		// user_photo: the dishes uid uploaded pictures of, latest upload first
		s.act("user_photo", q -> {
			int uid = q.getInt("uid", 0);
			return s.rows("select d.albumid, d.sid, d.name as title, d.thumb, d.des, d.tj_des, d.comments, d.likes, d.posttime as time,"
					+ " s.name, s.subname, s.avgsort, s.map_lat, s.map_lng, s.posttime as addtime from sc_shop_dishes d join sc_shops s on s.sid=d.sid"
					+ " where d.albumid in (select albumid from sc_pictures where uid=?)"
					+ " order by (select max(p.posttime) from sc_pictures p where p.albumid=d.albumid and p.uid=?) desc, d.albumid desc limit ? offset ?",
					uid, uid, q.pagesize(10), q.offset(10)).toString();
		});

		// user_friend: the members uid follows (type guanz) or uid's fans (type fans)
		s.act("user_friend", q -> {
			boolean fans = "fans".equals(q.get("type"));
			return s.rows("select m.uid, m.username as name, m.face, m.point1 from sc_follow f join sc_members m on m.uid=" + (fans ? "f.muid where f.fuid=?" : "f.fuid where f.muid=?")
					+ " order by f.id desc limit ? offset ?", q.getInt("uid", 0), q.pagesize(10), q.offset(10)).toString();
		});

		// user_msg: uid's notices (type tixing, marked read once listed) or received private messages (type sixin, read once the chat opens)
		s.act("user_msg", q -> {
			int uid = q.getInt("uid", 0);
			if ("sixin".equals(q.get("type")))
				return s.rows("select m.pmid, u.face, m.fromuid as uid, u.username, m.isnew as new, m.subject, m.content, m.posttime as time"
						+ " from sc_message m join sc_members u on u.uid=m.fromuid where m.touid=? order by m.pmid desc limit ? offset ?",
						uid, q.pagesize(10), q.offset(10)).toString();
			JSONArray a = s.rows("select pmid, isnew as new, subject, content, posttime as time from sc_message where touid=? and fromuid=0 order by pmid desc limit ? offset ?",
					uid, q.pagesize(10), q.offset(10));
			for (int i = 0; i < a.length(); i++)
				s.exec("update sc_message set isnew=0 where pmid=?", a.getJSONObject(i).getInt("pmid"));
			return a.toString();
		});

		// send_msg: a private message from uid to fid
		s.act("send_msg", q -> {
			int uid = q.getInt("uid", 0), fid = q.getInt("fid", 0);
			String info = q.get("info", "").trim();
			if (uid <= 0)
				return StubServer.error("请先登录").toString();
			if (fid == uid || s.row("select uid from sc_members where uid=?", fid) == null)
				return StubServer.error("请选择收信人").toString();
			if (info.isEmpty())
				return StubServer.error("请输入私信内容").toString();
			s.insert("insert into sc_message (fromuid, touid, subject, content, posttime) values (?,?,?,?,?)",
					uid, fid, info.length() > 50 ? info.substring(0, 50) : info, info, StubServer.now());
			return StubServer.ok("私信已发送").toString();
		});

		// friend_msg: the conversation of uid and fid, oldest first (send 1 = uid's own); fid's messages to uid are then read
		s.act("friend_msg", q -> {
			int uid = q.getInt("uid", 0), fid = q.getInt("fid", 0);
			JSONArray a = s.rows("select u.face, m.content, u.username, m.posttime as time, case when m.fromuid=? then '1' else '0' end as send"
					+ " from sc_message m join sc_members u on u.uid=m.fromuid where (m.fromuid=? and m.touid=?) or (m.fromuid=? and m.touid=?) order by m.pmid",
					uid, uid, fid, fid, uid);
			s.exec("update sc_message set isnew=0 where fromuid=? and touid=?", fid, uid);
			return a.toString();
		});
	}
}
