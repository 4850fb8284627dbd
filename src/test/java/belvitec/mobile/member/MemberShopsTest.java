/*
 * Robolectric tests of the Shops list of shops a member added, for the own uid, a friend's uid and
 * a new member. A shop without a rating is left out. Rows are read through the MemberListCase
 * helpers after the loading footer is gone.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import stubserver.StubServer;

public class MemberShopsTest extends MemberListCase {

	/**
	 * Stores the screen title in the list's tag, so tests can check it holding only the ListView.
	 */
	private static ListView open(int uid) throws Exception {
		Shops shops = Robolectric.buildActivity(Shops.class, home(Shops.class, uid)).setup().get();
		ListView list = shops.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		list.setTag(((TextView) shops.findViewById(R.id.menu_text)).getText().toString());
		return list;
	}

	@Test
	public void ownShopsAreTheShopsTheMemberAdded() throws Exception {
		Util.Uid = 1;
		ListView list = open(1);
		assertEquals("我添加的商户", list.getTag());
		assertEquals(1, rows(list));
		assertEquals("胡同小吃", text(list, 0, R.id.home_item_name));
		// The expected distance comes from StubServer.juli with the shop's and the current
		// coordinates.
		assertEquals(StubServer.juli(39.9060, 116.4060, 39.9087, 116.3975), text(list, 0, R.id.home_item_juli));
		// The third star shows start_02 and the fourth start_00.
		assertEquals(R.drawable.start_02, image(list, 0, R.id.home_item_start3));
		assertEquals(R.drawable.start_00, image(list, 0, R.id.home_item_start4));
	}

	@Test
	public void aFriendsShopsAreTheFriends() throws Exception {
		// A shop added by uid 2 with avgsort 5, whose third star shows start_01.
		server.exec("insert into sc_shops (city_id, aid, catid, uid, name, map_lat, map_lng, avgsort, posttime) values (1, 111, 1, 2, '朋友小馆', 39.91, 116.40, 5, '2014-04-01 10:00:00')");
		Util.Uid = 1;
		ListView list = open(2);
		assertEquals("好友添加的商户", list.getTag());
		assertEquals(1, rows(list));
		assertEquals("朋友小馆", text(list, 0, R.id.home_item_name));
		assertEquals(R.drawable.start_01, image(list, 0, R.id.home_item_start3));
	}

	@Test
	public void aShopWithoutRatingIsLeftOut() throws Exception {
		int uid = member("owner");
		// Making avgsort nullable allows the unrated shop. The new member's rated shop is the only
		// row listed.
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("insert into sc_shops (city_id, aid, catid, uid, name, map_lat, map_lng, avgsort, posttime) values (1, 111, 1, ?, '无评分小馆', 39.91, 116.40, null, '2014-04-01 10:00:00'),"
				+ " (1, 111, 1, ?, '好评小馆', 39.91, 116.40, 8, '2014-04-02 10:00:00')", uid, uid);
		Util.Uid = 1;
		ListView list = open(uid);
		assertEquals(1, rows(list));
		assertEquals("好评小馆", text(list, 0, R.id.home_item_name));
	}
}
