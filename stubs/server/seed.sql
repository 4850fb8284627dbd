-- Stand-in for the food portal's server database: schema and seed rows (H2), loaded at each StubServer start.
-- Times are text 'yyyy-MM-dd HH:mm:ss'. Image paths are relative to the uploads store and served under /<path>.

-- areas: level 1 city (pid 0), level 2 district (pid city), level 3 business area (pid district)
create table sc_area (aid int primary key, pid int not null, level int not null, name varchar(50) not null, hot int default 0 not null);
insert into sc_area values
(1, 0, 1, '北京', 0), (2, 0, 1, '上海', 0),
(11, 1, 2, '朝阳区', 0), (12, 1, 2, '海淀区', 0), (13, 1, 2, '东城区', 0), (21, 2, 2, '浦东新区', 0), (22, 2, 2, '徐汇区', 0),
(111, 11, 3, '三里屯', 1), (112, 11, 3, '国贸', 1), (121, 12, 3, '中关村', 1), (122, 12, 3, '五道口', 0),
(131, 13, 3, '王府井', 1), (211, 21, 3, '陆家嘴', 1), (221, 22, 3, '徐家汇', 1);

create table sc_shop_category (catid int primary key, name varchar(50) not null);
insert into sc_shop_category values (1, '火锅'), (2, '川菜'), (3, '粤菜'), (4, '西餐'), (5, '小吃快餐'), (6, '咖啡甜点');

-- shops: sids = group (head shop id) for branches, 0 for a single shop; city_id = level-1 area; aid = business area;
-- uid = member who added it (0 = the portal); avgsort 0-10; sort1..3 taste/environment/service 0-10; reviews = review count
create table sc_shops (
  sid int auto_increment primary key, sids int default 0 not null, city_id int not null, aid int not null, catid int not null,
  uid int default 0 not null, name varchar(100) not null, subname varchar(100) default '' not null, thumb varchar(200) default '' not null,
  c_dianhua varchar(50) default '' not null, c_xxdizhi varchar(200) default '' not null, c_kaojin varchar(200) default '' not null,
  c_yyeshijian varchar(100) default '' not null, c_gongjiao varchar(200) default '' not null,
  content varchar(2000) default '' not null, description varchar(2000) default '' not null,
  map_lat double default 0 not null, map_lng double default 0 not null,
  avgsort int default 0 not null, avgprice int default 0 not null, sort1 int default 0 not null, sort2 int default 0 not null, sort3 int default 0 not null,
  reviews int default 0 not null, posttime varchar(19) not null);
insert into sc_shops (sid, sids, city_id, aid, catid, uid, name, subname, thumb, c_dianhua, c_xxdizhi, c_kaojin, c_yyeshijian, c_gongjiao, content, description, map_lat, map_lng, avgsort, avgprice, sort1, sort2, sort3, reviews, posttime) values
(1, 1, 1, 111, 1, 0, '老城涮肉', '三里屯店', 'uploads/shop/1.jpg', '010-61234501', '朝阳区三里屯路11号', '三里屯太古里北侧', '10:00-22:00', '公交113路三里屯站', '传统铜锅涮肉，手切鲜羊肉，麻酱小料自调。', '铜锅炭火，羊肉现切', 39.9105, 116.4102, 8, 95, 8, 7, 8, 2, '2014-03-01 10:00:00'),
(2, 1, 1, 112, 1, 0, '老城涮肉', '国贸店', 'uploads/shop/2.jpg', '010-61234502', '朝阳区建国门外大街1号', '国贸地铁站A口', '10:00-22:00', '地铁1号线国贸站', '老城涮肉国贸分店，环境宽敞，适合聚餐。', '包间多，可订位', 39.9040, 116.4190, 7, 105, 7, 8, 7, 0, '2014-03-02 10:00:00'),
(3, 0, 1, 121, 2, 0, '蜀香川菜馆', '', 'uploads/shop/3.jpg', '010-62345678', '海淀区中关村大街27号', '中关村图书大厦对面', '11:00-21:30', '公交302路中关村站', '正宗川味，水煮鱼和宫保鸡丁是招牌。', '麻辣鲜香，分量足', 39.8985, 116.3950, 9, 70, 9, 6, 7, 2, '2014-03-03 10:00:00'),
(4, 0, 1, 131, 3, 0, '粤港茶餐厅', '', 'uploads/shop/4.jpg', '010-65123456', '东城区王府井大街88号', '王府井百货南门', '07:30-22:00', '地铁1号线王府井站', '港式早茶与烧味，点心每日现做。', '早茶、烧腊、甜品', 39.9020, 116.4030, 8, 60, 8, 8, 8, 1, '2014-03-04 10:00:00'),
(5, 0, 1, 122, 4, 0, '蓝调西餐厅', '', 'uploads/shop/5.jpg', '010-82345678', '海淀区成府路35号', '五道口地铁站东', '11:00-23:00', '地铁13号线五道口站', '安静的西餐厅，牛排与意面，晚上有驻唱。', '牛排、意面、红酒', 39.8960, 116.3980, 7, 150, 7, 9, 8, 0, '2014-03-05 10:00:00'),
(6, 0, 1, 131, 5, 1, '胡同小吃', '', 'uploads/shop/6.jpg', '', '东城区东四胡同5号', '东四地铁站', '06:30-20:00', '公交101路东四站', '老北京小吃：炸酱面、豆汁焦圈、卤煮。', '地道京味小吃', 39.9060, 116.4060, 6, 30, 6, 5, 6, 0, '2014-03-06 10:00:00'),
(7, 0, 2, 211, 6, 0, '浦江咖啡', '', 'uploads/shop/7.jpg', '021-58765432', '浦东新区陆家嘴环路100号', '东方明珠西侧', '08:00-22:00', '地铁2号线陆家嘴站', '江景咖啡馆，手冲咖啡与自制甜点。', '江景座位，下午茶', 31.2397, 121.4998, 8, 45, 8, 9, 8, 0, '2014-03-07 10:00:00');
alter table sc_shops alter column sid restart with 100;

-- dishes (albums) of a shop: name = dish title, des = features, tj_des = recommendation reason,
-- recommend 1 = in the recommended list (listorder ascending), comments = review count, likes, num = picture count
create table sc_shop_dishes (
  albumid int auto_increment primary key, sid int not null, uid int default 0 not null, name varchar(100) not null, thumb varchar(200) default '' not null,
  des varchar(1000) default '' not null, tj_des varchar(1000) default '' not null, recommend int default 0 not null, listorder int default 0 not null,
  comments int default 0 not null, likes int default 0 not null, num int default 0 not null, addtime varchar(19) not null, posttime varchar(19) not null);
insert into sc_shop_dishes (albumid, sid, uid, name, thumb, des, tj_des, recommend, listorder, comments, likes, num, addtime, posttime) values
(1, 1, 0, '手切鲜羊肉', 'uploads/album/1_1.jpg', '现切羊上脑，肥瘦相间', '肉质鲜嫩不膻，蘸麻酱特别香，每次必点。', 1, 1, 1, 12, 2, '2014-03-01 10:00:00', '2014-03-10 10:00:00'),
(2, 1, 0, '铜锅涮肚', 'uploads/album/2_1.jpg', '鲜毛肚，七上八下', '', 0, 0, 0, 3, 1, '2014-03-01 10:00:00', '2014-03-01 10:00:00'),
(3, 2, 0, '羊蝎子锅', 'uploads/album/3_1.jpg', '大骨熬汤，肉多入味', '冬天来一锅羊蝎子，暖身又解馋，汤底浓郁。', 1, 3, 0, 8, 1, '2014-03-02 10:00:00', '2014-03-02 10:00:00'),
(4, 2, 0, '糖蒜', 'uploads/album/4_1.jpg', '自家腌制，酸甜爽口', '', 0, 0, 0, 1, 1, '2014-03-02 10:00:00', '2014-03-02 10:00:00'),
(5, 3, 0, '水煮鱼', 'uploads/album/5_1.jpg', '草鱼片，麻辣鲜香', '鱼片嫩滑，花椒和辣椒香气十足，下饭神器。', 1, 2, 1, 20, 2, '2014-03-03 10:00:00', '2014-03-12 10:00:00'),
(6, 3, 0, '宫保鸡丁', 'uploads/album/6_1.jpg', '鸡丁花生，酸甜微辣', '', 0, 0, 0, 6, 1, '2014-03-03 10:00:00', '2014-03-03 10:00:00'),
(7, 4, 0, '虾饺', 'uploads/album/7_1.jpg', '晶莹剔透，整只鲜虾', '皮薄馅大，一口一个鲜虾，早茶首选点心。', 1, 4, 0, 15, 1, '2014-03-04 10:00:00', '2014-03-04 10:00:00'),
(8, 4, 0, '叉烧包', 'uploads/album/8_1.jpg', '蜜汁叉烧，松软开花', '', 0, 0, 0, 4, 1, '2014-03-04 10:00:00', '2014-03-04 10:00:00'),
(9, 5, 0, '黑椒牛排', 'uploads/album/9_1.jpg', '澳洲西冷，七分熟最佳', '牛排火候掌握得很好，黑椒汁浓香不抢味。', 1, 5, 0, 9, 1, '2014-03-05 10:00:00', '2014-03-05 10:00:00'),
(10, 5, 0, '奶油蘑菇汤', 'uploads/album/10_1.jpg', '浓郁奶香', '', 0, 0, 0, 2, 1, '2014-03-05 10:00:00', '2014-03-05 10:00:00'),
(11, 6, 0, '炸酱面', 'uploads/album/11_1.jpg', '手擀面，黄酱炸制', '', 0, 0, 0, 5, 1, '2014-03-06 10:00:00', '2014-03-06 10:00:00'),
(12, 6, 0, '豆汁焦圈', 'uploads/album/12_1.jpg', '老北京早点', '', 0, 0, 0, 1, 1, '2014-03-06 10:00:00', '2014-03-06 10:00:00'),
(13, 7, 0, '手冲咖啡', 'uploads/album/13_1.jpg', '单品豆现磨', '豆子新鲜，酸度柔和，配江景特别惬意。', 1, 6, 0, 7, 1, '2014-03-07 10:00:00', '2014-03-07 10:00:00');
alter table sc_shop_dishes alter column albumid restart with 100;

-- pictures of a shop: images_type 1 dish picture (albumid > 0), 2 environment; uid = uploader (0 = the portal).
-- The UploadImage act adds rows here (a member's uploads are the rows with their uid).
create table sc_pictures (
  picid int auto_increment primary key, sid int not null, albumid int default 0 not null, uid int default 0 not null,
  filename varchar(200) not null, name varchar(100) default '' not null, info varchar(1000) default '' not null,
  images_type int default 1 not null, posttime varchar(19) not null);
insert into sc_pictures (sid, albumid, uid, filename, name, info, images_type, posttime) values
(1, 1, 0, 'uploads/album/1_1.jpg', '手切鲜羊肉', '', 1, '2014-03-01 10:00:00'),
(1, 1, 0, 'uploads/album/1_2.jpg', '手切鲜羊肉', '', 1, '2014-03-10 10:00:00'),
(1, 2, 0, 'uploads/album/2_1.jpg', '铜锅涮肚', '', 1, '2014-03-01 10:00:00'),
(2, 3, 0, 'uploads/album/3_1.jpg', '羊蝎子锅', '', 1, '2014-03-02 10:00:00'),
(2, 4, 0, 'uploads/album/4_1.jpg', '糖蒜', '', 1, '2014-03-02 10:00:00'),
(3, 5, 0, 'uploads/album/5_1.jpg', '水煮鱼', '', 1, '2014-03-03 10:00:00'),
(3, 5, 0, 'uploads/album/5_2.jpg', '水煮鱼', '', 1, '2014-03-12 10:00:00'),
(3, 6, 0, 'uploads/album/6_1.jpg', '宫保鸡丁', '', 1, '2014-03-03 10:00:00'),
(4, 7, 0, 'uploads/album/7_1.jpg', '虾饺', '', 1, '2014-03-04 10:00:00'),
(4, 8, 0, 'uploads/album/8_1.jpg', '叉烧包', '', 1, '2014-03-04 10:00:00'),
(5, 9, 0, 'uploads/album/9_1.jpg', '黑椒牛排', '', 1, '2014-03-05 10:00:00'),
(5, 10, 0, 'uploads/album/10_1.jpg', '奶油蘑菇汤', '', 1, '2014-03-05 10:00:00'),
(6, 11, 0, 'uploads/album/11_1.jpg', '炸酱面', '', 1, '2014-03-06 10:00:00'),
(6, 12, 0, 'uploads/album/12_1.jpg', '豆汁焦圈', '', 1, '2014-03-06 10:00:00'),
(7, 13, 0, 'uploads/album/13_1.jpg', '手冲咖啡', '', 1, '2014-03-07 10:00:00'),
(1, 0, 0, 'uploads/shop/1_env1.jpg', '大堂', '', 2, '2014-03-01 10:00:00'),
(3, 0, 0, 'uploads/shop/3_env1.jpg', '大堂', '', 2, '2014-03-03 10:00:00');

-- members: password in plain text; sex 0 secret / 1 male / 2 female; point1 = points
create table sc_members (
  uid int auto_increment primary key, username varchar(50) not null unique, password varchar(50) not null, email varchar(100) default '' not null,
  sex int default 0 not null, info varchar(500) default '' not null, face varchar(200) default '' not null, point1 int default 0 not null, regtime varchar(19) not null);
insert into sc_members (uid, username, password, email, sex, info, face, point1, regtime) values
(1, 'demo', 'demo123', 'demo@example.com', 1, '爱吃火锅和川菜。', 'uploads/face/1.jpg', 120, '2014-01-01 09:00:00'),
(2, 'friend', 'friend123', 'friend@example.com', 2, '喜欢早茶和咖啡。', 'uploads/face/2.jpg', 80, '2014-01-02 09:00:00');
alter table sc_members alter column uid restart with 100;

-- reviews of a shop (albumid 0) or of a dish (albumid > 0): sort1..3 taste/environment/service 1-5, stars 1-5, price per person
create table sc_reviews (
  rid int auto_increment primary key, sid int not null, albumid int default 0 not null, uid int not null,
  sort1 int default 0 not null, sort2 int default 0 not null, sort3 int default 0 not null, stars int default 0 not null, price int default 0 not null,
  content varchar(2000) not null, posttime varchar(19) not null);
insert into sc_reviews (sid, albumid, uid, sort1, sort2, sort3, stars, price, content, posttime) values
(1, 0, 1, 4, 4, 5, 4, 90, '羊肉很新鲜，服务周到，周末要排队。', '2014-03-08 19:00:00'),
(1, 1, 2, 5, 4, 4, 5, 0, '切得很薄，涮十秒就熟，很嫩。', '2014-03-09 19:30:00'),
(3, 0, 2, 5, 3, 4, 4, 70, '够辣够味，环境一般，上菜快。', '2014-03-10 12:30:00'),
(3, 5, 1, 5, 3, 4, 5, 0, '麻辣鲜香，鱼片嫩滑。', '2014-03-11 12:00:00'),
(4, 0, 1, 4, 4, 4, 4, 60, '点心精致，早茶人很多。', '2014-03-12 08:30:00');

-- coupons of a shop: des = short title, content = details, dateline = publish time, prints = times printed
create table sc_coupon (
  couponid int auto_increment primary key, sid int not null, des varchar(200) not null, content varchar(2000) default '' not null,
  thumb varchar(200) default '' not null, picture varchar(200) default '' not null, endtime varchar(19) not null, dateline varchar(19) not null,
  prints int default 0 not null);
insert into sc_coupon (couponid, sid, des, content, thumb, picture, endtime, dateline) values
(1, 1, '凭券涮肉8.8折', '每桌限用一张，酒水除外，不与其他优惠同享。', 'uploads/coupon/1_s.jpg', 'uploads/coupon/1.jpg', '2030-12-31 23:59:59', '2014-03-15 10:00:00'),
(2, 3, '满100减20', '堂食满100元减20元，节假日通用。', 'uploads/coupon/2_s.jpg', 'uploads/coupon/2.jpg', '2030-06-30 23:59:59', '2014-03-16 10:00:00'),
(3, 4, '早茶点心买一送一', '每日7:30-10:30，指定点心买一送一。', 'uploads/coupon/3_s.jpg', 'uploads/coupon/3.jpg', '2030-09-30 23:59:59', '2014-03-17 10:00:00'),
(4, 5, '双人套餐立减50', '双人牛排套餐原价398元，凭券立减50元。', 'uploads/coupon/4_s.jpg', 'uploads/coupon/4.jpg', '2030-12-31 23:59:59', '2014-03-18 10:00:00'),
(5, 7, '咖啡第二杯半价', '任意咖啡第二杯半价，限堂食。', 'uploads/coupon/5_s.jpg', 'uploads/coupon/5.jpg', '2030-12-31 23:59:59', '2014-03-19 10:00:00');
alter table sc_coupon alter column couponid restart with 100;

-- coupon prints (printCoupon): phone the coupon was sent to
create table sc_coupon_print (id int auto_increment primary key, couponid int not null, uid int not null, phone varchar(50) not null, posttime varchar(19) not null);

-- favourites: idtype 'subject' = a shop
create table sc_favorite (id int auto_increment primary key, uid int not null, sid int not null, idtype varchar(20) default 'subject' not null, posttime varchar(19) not null);

-- follows: muid follows fuid (muid's "guanz", fuid's "fans")
create table sc_follow (id int auto_increment primary key, muid int not null, fuid int not null, posttime varchar(19) not null);

-- messages: fromuid 0 = a system reminder ("tixing"), else a private message ("sixin"); isnew 1 = unread
create table sc_message (
  pmid int auto_increment primary key, fromuid int not null, touid int not null, subject varchar(200) default '' not null,
  content varchar(2000) not null, isnew int default 1 not null, posttime varchar(19) not null);

-- likes of a dish
create table sc_album_like (id int auto_increment primary key, uid int not null, albumid int not null, posttime varchar(19) not null);

-- third-party sign-in passports (psname 'sina' / 'qq')
create table sc_passport (
  id int auto_increment primary key, uid int not null, psname varchar(20) not null, openid varchar(100) not null,
  token varchar(200) default '' not null, expire varchar(50) default '' not null, posttime varchar(19) not null);

-- shop searches made (keyword search and shake/location search)
create table sc_search_log (id int auto_increment primary key, uid int default 0 not null, city_id int default 0 not null, keyword varchar(200) default '' not null, lat double default 0 not null, lng double default 0 not null, posttime varchar(19) not null);

-- the app version offered for update (version act)
create table server_version (package varchar(100) not null, vercode varchar(10) not null, vername varchar(20) not null, appname varchar(50) not null, url varchar(200) not null);
insert into server_version values ('belvitec.mobile', '1', '1.0', 'belvitec', 'http://www.food-portal.example/uploads/apk/belvitec.apk');

-- more coupons in 北京 (issue 7: a second page of nearby coupons and of a keyword search); prints = popularity
insert into sc_coupon (couponid, sid, des, content, thumb, picture, endtime, dateline, prints) values
(6, 2, '午市套餐9折', '凭本券午市套餐享9折，周一至周五。', 'uploads/coupon/6_s.jpg', 'uploads/coupon/6.jpg', '2030-12-31 23:59:59', '2014-03-20 10:00:00', 3),
(7, 1, '羊肉拼盘免费送', '凭本券消费满200元送羊肉拼盘一份。', 'uploads/coupon/7_s.jpg', 'uploads/coupon/7.jpg', '2030-12-31 23:59:59', '2014-03-21 10:00:00', 5),
(8, 3, '水煮鱼半价', '凭本券水煮鱼半价，每桌限一份。', 'uploads/coupon/8_s.jpg', 'uploads/coupon/8.jpg', '2030-10-31 23:59:59', '2014-03-22 10:00:00', 9),
(9, 4, '烧味双拼立减10元', '凭本券烧味双拼立减10元。', 'uploads/coupon/9_s.jpg', 'uploads/coupon/9.jpg', '2030-12-31 23:59:59', '2014-03-23 10:00:00', 2),
(10, 5, '红酒一杯免费', '凭本券晚餐赠送红酒一杯。', 'uploads/coupon/10_s.jpg', 'uploads/coupon/10.jpg', '2030-12-31 23:59:59', '2014-03-24 10:00:00', 1),
(11, 6, '炸酱面买二送一', '凭本券炸酱面买二送一。', 'uploads/coupon/11_s.jpg', 'uploads/coupon/11.jpg', '2030-12-31 23:59:59', '2014-03-25 10:00:00', 4),
(12, 6, '豆汁焦圈套餐5元', '凭本券早点套餐5元，限早上。', 'uploads/coupon/12_s.jpg', 'uploads/coupon/12.jpg', '2030-12-31 23:59:59', '2014-03-26 10:00:00', 0),
(13, 3, '宫保鸡丁第二份半价', '凭本券宫保鸡丁第二份半价。', 'uploads/coupon/13_s.jpg', 'uploads/coupon/13.jpg', '2030-12-31 23:59:59', '2014-03-27 10:00:00', 6),
(14, 2, '羊蝎子锅8折', '凭本券羊蝎子锅享8折。', 'uploads/coupon/14_s.jpg', 'uploads/coupon/14.jpg', '2030-12-31 23:59:59', '2014-03-28 10:00:00', 7),
(15, 4, '虾饺加送一笼', '凭本券点虾饺加送一笼。', 'uploads/coupon/15_s.jpg', 'uploads/coupon/15.jpg', '2030-12-31 23:59:59', '2014-03-29 10:00:00', 8),
(16, 1, '生日一位免单', '凭本券生日当天一位免单。', 'uploads/coupon/16_s.jpg', 'uploads/coupon/16.jpg', '2030-12-31 23:59:59', '2014-03-30 10:00:00', 10);
