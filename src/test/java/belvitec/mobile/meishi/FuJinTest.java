/*
 * Tests the nearby dishes grid: the first page of ten in the expected order, a second page of two
 * after scrolling to the end, and the intent a tapped dish starts. The second test adds a cached
 * dish with a null posttime and nulls shop 3's score on the server. It then expects eight dishes
 * and, after scrolling, ten, and it restores the score in finally for the other tests.
 */
package belvitec.mobile.meishi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.GridView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;

public class FuJinTest extends DishTestCase {

	@Test
	public void nearestDishesComeFirstAndTheEndOfTheGridLoadsPageTwo() throws Exception {
		FuJin fujin = Robolectric.buildActivity(FuJin.class).setup().get();
		final GridView grid = fujin.findViewById(R.id.gridview1);
		waitUntil(() -> grid.getCount() == 10);
		assertEquals("炸酱面,豆汁焦圈,虾饺,叉烧包,手切鲜羊肉,铜锅涮肚,水煮鱼,宫保鸡丁,黑椒牛排,奶油蘑菇汤,", shown(grid, R.id.title));
		assertEquals("胡同小吃|785m", row(grid, 0).get("name") + "|" + row(grid, 0).get("juli"));

		scrollToEnd(grid, fujin);
		waitUntil(() -> grid.getCount() == 12 && "后面没有了".equals(toast()));
		assertEquals("羊蝎子锅,糖蒜", row(grid, 10).get("title") + "," + row(grid, 11).get("title"));

		click(grid, 11);
		Intent info = started(fujin, Info.class);
		// Dish 11 must open Info with shop 2 and album 4, both passed as strings.
		assertEquals("2|4", info.getStringExtra("sid") + "|" + info.getStringExtra("albumid"));
	}

	@Test
	public void aDishWithoutAScoreOrACachedTimeDoesNotStopTheGrid() throws Exception {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		db.exec("insert into sc_shop_dishes (albumid, sid, name, posttime) values (11, 6, '炸酱面', null)");
		db.close();
		String score = server.one("select avgsort from sc_shops where sid = 3");
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("update sc_shops set avgsort = null where sid = 3");
		try {
			FuJin fujin = Robolectric.buildActivity(FuJin.class).setup().get();
			final GridView grid = fujin.findViewById(R.id.gridview1);
			waitUntil(() -> grid.getCount() == 8);
			idle(300);
			assertEquals("炸酱面,豆汁焦圈,虾饺,叉烧包,手切鲜羊肉,铜锅涮肚,黑椒牛排,奶油蘑菇汤,", shown(grid, R.id.title));
			scrollToEnd(grid, fujin);
			waitUntil(() -> grid.getCount() == 10 && "后面没有了".equals(toast()));
		} finally {
			server.exec("update sc_shops set avgsort = ? where sid = 3", score);
		}
	}
}
