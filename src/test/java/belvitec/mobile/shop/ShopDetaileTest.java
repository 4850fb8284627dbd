/*
 * Tests the shop details screen as opened from a shop page. openDetails() waits until the page has
 * cached the shop's content and then follows its details link; edit() types into one of the form
 * fields. The title button switches the screen into an edit form whose submit writes to the
 * server. The tests check the saved values, how they show on the shop page afterwards, and the
 * failure toasts when the shop is gone or the server is down.
 */
package belvitec.mobile.shop;

import static belvitec.mobile.shop.ShopInfoTest.listed;
import static belvitec.mobile.shop.ShopInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import belvitec.mobile.AppTestCase;
import belvitec.mobile.R;
import belvitec.mobile.Util;
import nortetia.android.util.Sqlite3;
import stubserver.StubServer;

public class ShopDetaileTest extends AppTestCase {

	/** The details page as the shop page's "商户详情" link opens it, once the shop page has its details. */
	static Detaile openDetails(Intent row) throws Exception {
		Info info = Robolectric.buildActivity(Info.class, row).setup().get();
		int sid = row.getExtras().getInt("sid");
		// The details link is clicked only after content has been cached for this shop id.
		waitUntil(() -> !Util.getShopInfo(sid).get("content").equals(""));
		info.findViewById(R.id.shop_info).performClick();
		return Robolectric.buildActivity(Detaile.class, shadowOf(info).getNextStartedActivity()).setup().get();
	}

	static void edit(Detaile d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	@Test
	public void memberEditsDetailsAndTheShopPageShowsThemAfterwards() throws Exception {
		Util.Uid = 1;
		Intent row = listed(3);
		Sqlite3 db = new Sqlite3(Util.dbfile); // reached as from the nearby list, which caches no shop
		db.exec("delete from sc_shops where sid=3");
		db.close();
		Detaile d = openDetails(row);
		assertEquals("蜀香川菜馆", text(d, R.id.shop_name));
		assertEquals("正宗川味，水煮鱼和宫保鸡丁是招牌。", text(d, R.id.shop_info));
		assertEquals("麻辣鲜香，分量足", text(d, R.id.shop_tese));
		assertEquals("11:00-21:30", text(d, R.id.shop_yysj));
		assertEquals("公交302路中关村站", text(d, R.id.shop_gjxx));
		assertEquals("010-62345678", text(d, R.id.shop_tel));
		assertEquals("海淀区中关村大街27号", text(d, R.id.shop_addr));

		// In edit mode each text gets an editable twin, such as shop_addr_e for shop_addr, and the
		// submit bar appears.
		d.findViewById(R.id.menu_share).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.shop_addr).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.shop_addr_e).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.shop_submit_ly).getVisibility());
		// The surrounding spaces are trimmed before saving, as the server value below shows.
		edit(d, R.id.shop_addr_e, " 海淀区中关村大街28号 ");
		edit(d, R.id.shop_yysj_e, "10:00-23:00");
		// The submit is clicked off the main thread, and the screen finishes on success.
		offMainThread(() -> d.findViewById(R.id.shop_submit).performClick());
		waitUntil(() -> d.isFinishing());
		assertEquals("商户信息修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		assertEquals("海淀区中关村大街28号", server.one("select c_xxdizhi from sc_shops where sid=3"));
		// Fields that were not edited keep their values on the server.
		assertEquals("麻辣鲜香，分量足", server.one("select description from sc_shops where sid=3"));

		Info info = Robolectric.buildActivity(Info.class, row).setup().get();
		waitUntil(() -> "海淀区中关村大街28号".equals(text(info, R.id.shop_address)));
		assertEquals("海淀区中关村大街28号", text(info, R.id.shop_address));
		Detaile again = openDetails(row);
		assertEquals("10:00-23:00", text(again, R.id.shop_yysj));
		assertEquals("海淀区中关村大街28号", text(again, R.id.shop_addr));
	}

	@Test
	public void deletedShopOrDownServerKeepCachedDetailsAndTheForm() throws Exception {
		Util.Uid = 1;
		Intent row = listed(4);
		Detaile d = openDetails(row);
		d.findViewById(R.id.menu_share).performClick();
		server.exec("delete from sc_shops where sid=4");
		// The form is submitted after the shop was deleted on the server; the error toast names
		// the missing shop and the form stays open.
		d.findViewById(R.id.shop_submit).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("数据提交失败：该商户不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());

		Info info = Robolectric.buildActivity(Info.class, row).setup().get();
		waitUntil(() -> "该商户不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("该商户不存在或已被删除", ShadowToast.getTextOfLatestToast());
		// The shop page still shows its cached address and price.
		assertEquals("东城区王府井大街88号", text(info, R.id.shop_address));
		assertEquals("60", text(info, R.id.shop_price));

		server.stop();
		try {
			d.findViewById(R.id.shop_submit).performClick();
			waitUntil(() -> "数据提交失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("数据提交失败", ShadowToast.getTextOfLatestToast());
			assertFalse(d.isFinishing());
		} finally {
			// A new stub server is started and assigned, so later tests talk to a running server.
			server = StubServer.start();
		}
	}
}
