// Stands in for the food portal's API acts for member accounts: login, registration, passports, profile and password.
package stubserver;

import java.util.Iterator;

import org.json.JSONObject;

class MemberActs {
	static final String PROFILE = "select uid, username, email, sex, info, face, point1 from sc_members where uid=?";

	static void register(final StubServer s) throws Exception {
		// LoginUrl: name and pass; Ok with the member's profile
		s.act("LoginUrl", q -> {
			JSONObject m = s.row("select uid from sc_members where username=? and password=?", q.get("name", ""), q.get("pass", ""));
			if (m == null) return StubServer.error("用户名或密码错误").toString();
			return profile(s, m.getInt("uid"), StubServer.ok("登录成功")).toString();
		});

		// reg_url: name, mail, pass; from a QQ/Weibo sign-in also psname, openid, token, expire and sex (gender text)
		s.act("reg_url", q -> {
			String name = q.get("name", "").trim();
			if (name.isEmpty() || q.get("pass", "").isEmpty()) return StubServer.error("请填写登录名和密码").toString();
			if (s.row("select uid from sc_members where username=?", name) != null) return StubServer.error("用户名已存在").toString();
			String g = q.get("sex", "");
			int sex = g.equals("m") || g.equals("男") || g.equals("1") ? 1 : g.equals("f") || g.equals("女") || g.equals("2") ? 2 : 0;
			int uid = s.insert("insert into sc_members (username, password, email, sex, regtime) values (?,?,?,?,?)",
					name, q.get("pass"), q.get("mail", ""), sex, StubServer.now());
			if (!q.get("openid", "").isEmpty()) bind(s, uid, q.get("psname"), q.get("openid"), q.get("token", ""), q.get("expire", ""));
			return profile(s, uid, StubServer.ok("注册成功")).toString();
		});

		// userByPassport: psname and openid; the bound member's profile, or uid 0
		s.act("userByPassport", q -> {
			JSONObject p = s.row("select uid from sc_passport where psname=? and openid=?", q.get("psname", ""), q.get("openid", ""));
			if (p == null) return StubServer.ok("未绑定").put("uid", 0).toString();
			return profile(s, p.getInt("uid"), StubServer.ok("已绑定")).toString();
		});

		// updateUserPassPort: uid, psname, arg1 (openid), arg2 (token), expires; an empty arg1 unbinds
		s.act("updateUserPassPort", q -> {
			bind(s, q.getInt("uid", 0), q.get("psname", ""), q.get("arg1", ""), q.get("arg2", ""), q.get("expires", ""));
			return StubServer.ok(q.get("arg1", "").isEmpty() ? "已解除绑定" : "绑定成功").toString();
		});

		// getUserInfo: uid; profile with counts of unread messages, reviews, uploaded pictures and favourites
		s.act("getUserInfo", q -> {
			int uid = q.getInt("uid", 0);
			if (s.row(PROFILE, uid) == null) return StubServer.error("会员不存在").toString();
			return profile(s, uid, StubServer.ok(""))
					.put("newmsg", s.one("select count(*) from sc_message where touid=? and isnew=1", uid))
					.put("review", s.one("select count(*) from sc_reviews where uid=?", uid))
					.put("pics", s.one("select count(*) from sc_pictures where uid=?", uid))
					.put("favs", s.one("select count(*) from sc_favorite where uid=?", uid)).toString();
		});

		// modifyUserInfo: uid, sex, mail, info
		s.act("modifyUserInfo", q -> {
			int n = s.exec("update sc_members set sex=?, email=?, info=? where uid=?",
					q.getInt("sex", 0), q.get("mail", ""), q.get("info", ""), q.getInt("uid", 0));
			return (n == 0 ? StubServer.error("会员不存在") : StubServer.ok("个人资料已保存")).toString();
		});

		// modifyFace: uid and the picture as file1
		s.act("modifyFace", q -> {
			if (q.file("file1") == null) return StubServer.error("没有收到头像文件").toString();
			s.exec("update sc_members set face=? where uid=?", q.file("file1"), q.getInt("uid", 0));
			return StubServer.ok("头像已更新").toString();
		});

		// user_gz: muid follows fuid
		s.act("user_gz", q -> {
			int muid = q.getInt("muid", 0), fuid = q.getInt("fuid", 0);
			if (s.row("select id from sc_follow where muid=? and fuid=?", muid, fuid) != null) return StubServer.error("您已经关注过了").toString();
			s.insert("insert into sc_follow (muid, fuid, posttime) values (?,?,?)", muid, fuid, StubServer.now());
			return StubServer.ok("关注成功").toString();
		});

		// userChangePass (portal.mobile.php): uid, old, pass
		s.act("userChangePass", q -> {
			int n = s.exec("update sc_members set password=? where uid=? and password=?", q.get("pass", ""), q.getInt("uid", 0), q.get("old", ""));
			return (n == 0 ? StubServer.error("旧密码不正确") : StubServer.ok("密码已修改")).toString();
		});
	}

	/** o plus the member's uid, username, email, sex, info, face and point1. */
	static JSONObject profile(StubServer s, int uid, JSONObject o) throws Exception {
		JSONObject m = s.row(PROFILE, uid);
		for (Iterator<String> it = m.keys(); it.hasNext();) {
			String k = it.next();
			o.put(k, m.get(k));
		}
		return o;
	}

	/** One passport per member and provider, and one member per passport; no openid removes the member's. */
	static void bind(StubServer s, int uid, String psname, String openid, String token, String expire) throws Exception {
		s.exec("delete from sc_passport where psname=? and (uid=? or openid=?)", psname, uid, openid);
		if (!openid.isEmpty())
			s.insert("insert into sc_passport (uid, psname, openid, token, expire, posttime) values (?,?,?,?,?,?)",
					uid, psname, openid, token, expire, StubServer.now());
	}
}
