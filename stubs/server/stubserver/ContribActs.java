// Stands in for the food portal's API acts for contributions: new shops, branches, reviews, uploads and dish albums.
package stubserver;

import org.json.JSONObject;

class ContribActs {
	static void register(StubServer s) throws Exception {
		// addShop: a new shop, or a branch of group sids (a single shop heads the group its first branch starts);
		// the member who sent it is its uid
		s.act("addShop", q -> {
			int uid = q.getInt("uid", 0);
			String name = q.get("name", "").trim();
			if (uid <= 0) return StubServer.error("请先登录").toString();
			if (name.isEmpty()) return StubServer.error("商户名称不能为空").toString();
			s.insert("insert into sc_shops (sids, city_id, aid, catid, uid, name, subname, c_dianhua, c_xxdizhi, c_kaojin, map_lat, map_lng, posttime)"
					+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?)", q.getInt("sids", 0), q.getInt("city_id", 0), q.getInt("aid", 0), q.getInt("catid", 0),
					uid, name, q.get("subname", ""), q.get("c_dianhua", ""), q.get("c_xxdizhi", ""), q.get("c_kaojin", ""),
					q.getDouble("map_lat", 0), q.getDouble("map_lng", 0), StubServer.now());
			s.exec("update sc_shops set sids=sid where sid=? and sids=0", q.getInt("sids", 0));
			return StubServer.ok("商户已提交，感谢您的分享").toString();
		});

		// AddReviewUrl: a review of a shop (albumid 0) or of a dish; scores 1-5 feed the shop's 0-10 scores
		s.act("AddReviewUrl", q -> {
			int uid = q.getInt("uid", 0), sid = q.getInt("sid", 0), albumid = q.getInt("albumid", 0), price = q.getInt("price", 0);
			int[] sort = { q.getInt("sort1", 0), q.getInt("sort2", 0), q.getInt("sort3", 0) };
			if (uid <= 0) return StubServer.error("请先登录").toString();
			JSONObject shop = s.row("select reviews, sort1, sort2, sort3, avgprice from sc_shops where sid=?", sid);
			if (shop == null) return StubServer.error("商户不存在").toString();
			s.insert("insert into sc_reviews (sid, albumid, uid, sort1, sort2, sort3, stars, price, content, posttime) values (?,?,?,?,?,?,?,?,?,?)",
					sid, albumid, uid, sort[0], sort[1], sort[2], Math.round((sort[0] + sort[1] + sort[2]) / 3f), price, q.get("info", ""), StubServer.now());
			if (albumid > 0) {
				s.exec("update sc_shop_dishes set comments=comments+1 where albumid=?", albumid);
				s.exec("update sc_shops set reviews=reviews+1 where sid=?", sid);
			} else {
				int n = shop.getInt("reviews");
				int[] avg = new int[3];
				for (int i = 0; i < 3; i++) avg[i] = Math.round((shop.getInt("sort" + (i + 1)) * n + sort[i] * 2) / (n + 1f));
				int avgprice = price > 0 ? Math.round((shop.getInt("avgprice") * n + price) / (n + 1f)) : shop.getInt("avgprice");
				s.exec("update sc_shops set reviews=?, sort1=?, sort2=?, sort3=?, avgsort=?, avgprice=? where sid=?",
						n + 1, avg[0], avg[1], avg[2], Math.round((avg[0] + avg[1] + avg[2]) / 3f), avgprice, sid);
			}
			return StubServer.ok("点评成功，感谢您的参与").toString();
		});

		// UploadImage: the file part file1 becomes a picture of the shop (a dish's when images_type 1)
		s.act("UploadImage", q -> {
			int uid = q.getInt("uid", 0), sid = q.getInt("sid", 0), albumid = q.getInt("albumid", 0), type = q.getInt("images_type", 0);
			String file = q.file("file1"), name = q.get("name", "");
			if (uid <= 0) return StubServer.error("请先登录").toString();
			if (file == null) return StubServer.error("请选择要上传的图片").toString();
			if (type == 1) {
				String dish = s.one("select name from sc_shop_dishes where albumid=? and sid=?", albumid, sid);
				if (dish == null) return StubServer.error("请选择菜品").toString();
				if (name.isEmpty()) name = dish;
				s.exec("update sc_shop_dishes set num=num+1, thumb=case when thumb='' then ? else thumb end, posttime=? where albumid=?", file, StubServer.now(), albumid);
			} else albumid = 0;
			s.insert("insert into sc_pictures (sid, albumid, uid, filename, name, info, images_type, posttime) values (?,?,?,?,?,?,?,?)",
					sid, albumid, uid, file, name, q.get("info", ""), type == 1 ? 1 : 2, StubServer.now());
			return StubServer.ok("图片已上传").toString();
		});

		// addAlbumName: a new dish of the shop, answered with its albumid
		s.act("addAlbumName", q -> {
			int sid = q.getInt("sid", 0);
			String name = q.get("name", "").trim();
			if (q.getInt("uid", 0) <= 0) return StubServer.error("请先登录").toString();
			if (s.one("select albumid from sc_shop_dishes where sid=? and name=?", sid, name) != null)
				return StubServer.error("该菜名已存在，请从列表中选择").toString();
			int albumid = s.insert("insert into sc_shop_dishes (sid, uid, name, addtime, posttime) values (?,?,?,?,?)",
					sid, q.getInt("uid", 0), name, StubServer.now(), StubServer.now());
			return StubServer.ok("添加成功").put("albumid", albumid).toString();
		});

		// likealbum: one like per member and dish; Num is the dish's new count
		s.act("likealbum", q -> {
			int uid = q.getInt("uid", 0), albumid = q.getInt("albumid", 0);
			if (uid <= 0) return StubServer.error("请先登录").toString();
			if (s.one("select id from sc_album_like where uid=? and albumid=?", uid, albumid) != null)
				return StubServer.error("您已经喜欢过了").toString();
			s.insert("insert into sc_album_like (uid, albumid, posttime) values (?,?,?)", uid, albumid, StubServer.now());
			s.exec("update sc_shop_dishes set likes=likes+1 where albumid=?", albumid);
			return StubServer.ok("喜欢成功").put("Num", s.one("select likes from sc_shop_dishes where albumid=?", albumid)).toString();
		});

		// albumReview: a dish's reviews, newest first, a page at a time
		s.act("albumReview", q -> s.rows("select m.face, m.username, r.content, r.posttime from sc_reviews r join sc_members m on m.uid=r.uid"
				+ " where r.albumid=? order by r.posttime desc, r.rid desc limit ? offset ?", q.getInt("albumid", 0), q.pagesize(10), q.offset(10)).toString());

		// pictureByAlbumid: a dish's pictures, newest first
		s.act("pictureByAlbumid", q -> s.rows("select filename from sc_pictures where albumid=? and images_type=1 order by posttime desc, picid desc",
				q.getInt("albumid", 0)).toString());

		// shopAlbum: the shop's dishes that have a picture, as Util.getShopAlbum reads them
		s.act("shopAlbum", q -> s.rows("select d.sid, d.albumid, d.name, d.thumb, d.likes, d.comments, d.num, s.name as title"
				+ " from sc_shop_dishes d join sc_shops s on s.sid=d.sid where d.sid=? and d.thumb<>'' order by d.posttime desc, d.albumid desc",
				q.getInt("sid", 0)).toString());

		// albumList: every dish name of the shop, for picking one
		s.act("albumList", q -> s.rows("select albumid, name from sc_shop_dishes where sid=? order by posttime desc, albumid desc",
				q.getInt("sid", 0)).toString());
	}
}
