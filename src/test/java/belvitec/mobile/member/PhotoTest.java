/*
 * Robolectric tests of the Photo grid, which lists dishes the member uploaded pictures of. It
 * shows dish name, shop name and distance, caches dish and shop names in the local SQLite file,
 * and opens the dish on click. Pictures by other members, and dishes whose shop has no rating, are
 * left out.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

public class PhotoTest extends MemberListCase {

	@Test
	public void dishesTheMemberUploadedPicturesOfAreCachedAndOpenTheDish() throws Exception {
		// Two pictures by uid 1 (albums 5 and 7) and one by uid 2. The grid lists uid 1's two,
		// newest first, so album 7 (虾饺) comes first.
		server.exec("insert into sc_pictures (sid, albumid, uid, filename, posttime) values (3, 5, 1, 'uploads/album/5_1.jpg', '2014-04-02 10:00:00'),"
				+ " (4, 7, 1, 'uploads/album/7_1.jpg', '2014-04-03 10:00:00'), (1, 1, 2, 'uploads/album/1_1.jpg', '2014-04-04 10:00:00')");
		Util.Uid = 1;
		Photo photo = Robolectric.buildActivity(Photo.class, home(Photo.class, 1)).setup().get();
		GridView grid = photo.findViewById(R.id.pic_list);
		waitUntil(() -> rows(grid) == 2);
		// Waits longer so a late load that added cells would be caught.
		idle(300);
		assertEquals("我上传的图片", ((TextView) photo.findViewById(R.id.menu_text)).getText().toString());
		assertEquals(2, rows(grid));
		assertEquals("虾饺", text(grid, 0, R.id.title));
		assertEquals("粤港茶餐厅", text(grid, 0, R.id.name));
		assertEquals(Util.getJuLi(116.4030, 39.9020, 116.3975, 39.9087), text(grid, 0, R.id.juli));
		assertEquals("水煮鱼", text(grid, 1, R.id.title));

		// Loading writes the dish and shop names into the app's SQLite file, read here directly.
		Sqlite3 db = new Sqlite3(Util.dbfile);
		assertEquals("虾饺", db.getRow("select name from sc_shop_dishes where albumid=7").get("name"));
		assertEquals("蜀香川菜馆", db.getRow("select name from sc_shops where sid=3").get("name"));
		db.close();

		// A cell opens the dish in meishi.Info with sid and albumid passed as strings.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent dish = shadowOf(photo).getNextStartedActivity();
		assertEquals(belvitec.mobile.meishi.Info.class.getName(), dish.getComponent().getClassName());
		assertEquals("4", dish.getStringExtra("sid"));
		assertEquals("7", dish.getStringExtra("albumid"));
	}

	@Test
	public void aDishOfAShopWithoutRatingIsLeftOut() throws Exception {
		// Making avgsort nullable allows unrated shop 50. Its dish has the newest picture, yet
		// only 水煮鱼 is listed.
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("insert into sc_shops (sid, city_id, aid, catid, name, avgsort, posttime) values (50, 1, 111, 1, '无评分小馆', null, '2014-04-01 10:00:00')");
		server.exec("insert into sc_shop_dishes (albumid, sid, name, addtime, posttime) values (50, 50, '无名菜', '2014-04-01 10:00:00', '2014-04-01 10:00:00')");
		server.exec("insert into sc_pictures (sid, albumid, uid, filename, posttime) values (50, 50, 1, 'uploads/album/50_1.jpg', '2014-04-05 10:00:00'),"
				+ " (3, 5, 1, 'uploads/album/5_1.jpg', '2014-04-02 10:00:00')");
		Util.Uid = 1;
		Photo photo = Robolectric.buildActivity(Photo.class, home(Photo.class, 1)).setup().get();
		GridView grid = photo.findViewById(R.id.pic_list);
		waitUntil(() -> rows(grid) == 1);
		idle(300);
		assertEquals(1, rows(grid));
		assertEquals("水煮鱼", text(grid, 0, R.id.title));
	}
}
