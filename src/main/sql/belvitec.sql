-- Bundled local database of the app (R.raw.belvitec): schema and seed rows.
-- Built with: sqlite3 target/generated-res/raw/belvitec.db < src/main/sql/belvitec.sql

CREATE TABLE sc_area (
	aid INTEGER PRIMARY KEY,
	pid INTEGER NOT NULL DEFAULT 0,
	level INTEGER NOT NULL DEFAULT 1,
	name TEXT NOT NULL DEFAULT '',
	hot INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE sc_shop_category (
	catid INTEGER PRIMARY KEY,
	name TEXT NOT NULL DEFAULT ''
);

CREATE TABLE sc_shops (
	sid INTEGER PRIMARY KEY,
	sids INTEGER DEFAULT 0,
	cid INTEGER DEFAULT 0,
	aid INTEGER DEFAULT 0,
	catid INTEGER DEFAULT 0,
	name TEXT DEFAULT '',
	subname TEXT DEFAULT '',
	c_dianhua TEXT DEFAULT '',
	c_xxdizhi TEXT DEFAULT '',
	c_kaojin TEXT DEFAULT '',
	c_yyeshijian TEXT DEFAULT '',
	c_gongjiao TEXT DEFAULT '',
	content TEXT DEFAULT '',
	description TEXT DEFAULT '',
	thumb TEXT DEFAULT '',
	map_lng TEXT DEFAULT '0',
	map_lat TEXT DEFAULT '0',
	avgsort NUMERIC DEFAULT 0,
	avgprice NUMERIC DEFAULT 0,
	sort1 NUMERIC DEFAULT 0,
	sort2 NUMERIC DEFAULT 0,
	sort3 NUMERIC DEFAULT 0,
	reviews INTEGER DEFAULT 0,
	posttime TEXT DEFAULT ''
);

CREATE TABLE sc_shop_dishes (
	albumid INTEGER PRIMARY KEY,
	sid INTEGER DEFAULT 0,
	name TEXT DEFAULT '',
	thumb TEXT DEFAULT '',
	des TEXT DEFAULT '',
	tj_des TEXT DEFAULT '',
	comments INTEGER DEFAULT 0,
	likes INTEGER DEFAULT 0,
	num INTEGER DEFAULT 0,
	posttime TEXT DEFAULT '',
	thumb_type INTEGER DEFAULT 0
);

-- Inserted positionally: keep exactly these eight columns in this order.
CREATE TABLE sc_coupon (
	cid INTEGER PRIMARY KEY,
	subject TEXT DEFAULT '',
	info TEXT DEFAULT '',
	thumb TEXT DEFAULT '',
	picture TEXT DEFAULT '',
	endtime TEXT DEFAULT '',
	sid INTEGER DEFAULT 0,
	posttime TEXT DEFAULT ''
);

CREATE TABLE sc_config (
	c_key TEXT PRIMARY KEY,
	c_value TEXT DEFAULT ''
);

-- key_type: 1 shop, 2 dish, 3 coupon.
CREATE TABLE sc_search_history (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	keyword TEXT NOT NULL DEFAULT '',
	key_type INTEGER NOT NULL DEFAULT 1,
	posttime TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE sc_passport (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	uid INTEGER NOT NULL DEFAULT 0,
	psname TEXT NOT NULL DEFAULT '',
	psuid TEXT DEFAULT '',
	access_token TEXT DEFAULT '',
	expired TEXT DEFAULT ''
);

-- r_type 1: recommended dish, pid = sc_shop_dishes.albumid.
CREATE TABLE sc_recommend (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	pid INTEGER NOT NULL DEFAULT 0,
	r_type INTEGER NOT NULL DEFAULT 1,
	listorder INTEGER NOT NULL DEFAULT 0
);

INSERT INTO sc_config (c_key, c_value) VALUES ('address', '');

INSERT INTO sc_area (aid, pid, level, name, hot) VALUES
	(1, 0, 1, '北京', 0),
	(2, 0, 1, '上海', 0),
	(11, 1, 2, '朝阳区', 0),
	(12, 1, 2, '海淀区', 0),
	(13, 1, 2, '东城区', 0),
	(21, 2, 2, '浦东新区', 0),
	(22, 2, 2, '徐汇区', 0),
	(111, 11, 3, '三里屯', 1),
	(112, 11, 3, '国贸', 1),
	(121, 12, 3, '中关村', 1),
	(122, 12, 3, '五道口', 0),
	(131, 13, 3, '王府井', 1),
	(211, 21, 3, '陆家嘴', 1),
	(221, 22, 3, '徐家汇', 1);

INSERT INTO sc_shop_category (catid, name) VALUES
	(1, '火锅'),
	(2, '川菜'),
	(3, '粤菜'),
	(4, '西餐'),
	(5, '小吃快餐'),
	(6, '咖啡甜点');
