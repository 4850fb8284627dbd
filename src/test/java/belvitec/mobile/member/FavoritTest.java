/*
 * Checks the favourite-shops list Favorit and its editor CFavorit, with favourites inserted
 * straight into sc_favorite. Whose list is shown comes from the member id put into the intent by
 * home(), compared with Util.Uid. A list is taken as loaded once its footer is gone. Shops without
 * a rating are left out, and a click on the loading footer while the server is held must not open
 * anything.
 */
package belvitec.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.R;
import belvitec.mobile.Util;
import stubserver.StubServer;

public class FavoritTest extends MemberListCase {

	/**
	 * Inserts one favourite row with a fixed posttime.
	 */
	private static void favourite(int uid, int sid) throws Exception {
		server.exec("insert into sc_favorite (uid, sid, posttime) values (?, ?, '2014-04-01 10:00:00')", uid, sid);
	}

	@Test
	public void ownFavouritesAreShopRowsWithDistanceThatOpenTheShop() throws Exception {
		favourite(1, 3);
		favourite(1, 1);
		favourite(2, 4);
		Util.Uid = 1;
		// The list is for member 1, the same as Util.Uid, so it shows own favourites.
		Favorit fav = Robolectric.buildActivity(Favorit.class, home(Favorit.class, 1)).setup().get();
		ListView list = fav.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);

		assertEquals("我收藏的商户", ((TextView) fav.findViewById(R.id.menu_title)).getText().toString());
		// Member 2's favourite is not in member 1's list.
		assertEquals(2, rows(list));
		assertEquals("老城涮肉", text(list, 0, R.id.home_item_name));
		assertEquals("蜀香川菜馆", text(list, 1, R.id.home_item_name));
		// The expected distance comes from StubServer.juli applied to the two coordinate pairs.
		assertEquals(StubServer.juli(39.9105, 116.4102, 39.9087, 116.3975), text(list, 0, R.id.home_item_juli));
		assertEquals("95", text(list, 0, R.id.home_item_price));
		// avgsort 8 of 10 is four stars of five
		assertEquals(R.drawable.start_02, image(list, 0, R.id.home_item_start4));
		assertEquals(R.drawable.start_00, image(list, 0, R.id.home_item_start5));

		// Clicking the row image opens shop Info with that shop's sid.
		list.getAdapter().getView(0, null, list).findViewById(R.id.home_item_img).performClick();
		Intent shop = shadowOf(fav).getNextStartedActivity();
		assertEquals(belvitec.mobile.shop.Info.class.getName(), shop.getComponent().getClassName());
		assertEquals(1, shop.getExtras().getInt("sid"));
		fav.findViewById(R.id.menu_share).performClick();
		assertEquals(CFavorit.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editTicksShopsAndDeletesTheTickedOnesAfterAsking() throws Exception {
		favourite(1, 1);
		favourite(1, 3);
		favourite(1, 4);
		Util.Uid = 1;
		CFavorit edit = Robolectric.buildActivity(CFavorit.class, new Intent()).setup().get();
		ListView list = edit.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		idle(100);
		assertEquals(3, rows(list));

		edit.findViewById(R.id.del).performClick();
		assertEquals("请选择需要取消收藏的商户", ShadowToast.getTextOfLatestToast());
		// Each tap toggles a tick: row 1 goes on and off again, so rows 0 and 2 stay ticked.
		tap(list, 0);
		tap(list, 1);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.sel_iv).getVisibility());
		tap(list, 1);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sel_iv).getVisibility());
		tap(list, 2);
		edit.findViewById(R.id.del).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The confirm click and the looper idle run off the main thread, and the test waits for
		// the success toast.
		offMainThread(() -> {
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		});
		waitUntil(() -> ShadowToast.getTextOfLatestToast().equals("操作成功"));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// Only the unticked shop is left, in the list and in the server table.
		assertEquals(1, rows(list));
		assertEquals("蜀香川菜馆", text(list, 0, R.id.home_item_name));
		assertEquals("3", server.one("select group_concat(sid) from sc_favorite where uid=1"));

		// the deleted ticks are gone: deleting again asks for a new choice
		edit.findViewById(R.id.del).performClick();
		assertEquals("请选择需要取消收藏的商户", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFriendsFavouritesAreTheFriends() throws Exception {
		favourite(1, 1);
		favourite(2, 4);
		Util.Uid = 1;
		Favorit fav = Robolectric.buildActivity(Favorit.class, home(Favorit.class, 2)).setup().get();
		ListView list = fav.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals("好友收藏的商户", ((TextView) fav.findViewById(R.id.menu_title)).getText().toString());
		assertEquals(1, rows(list));
		assertEquals("粤港茶餐厅", text(list, 0, R.id.home_item_name));
	}

	@Test
	public void aShopWithoutRatingIsLeftOutAndTheLoadingFooterIsNoShop() throws Exception {
		favourite(1, 3);
		favourite(1, 5);
		// The column has to accept null before shop 5's rating can be cleared.
		server.exec("alter table sc_shops alter column avgsort set null");
		server.exec("update sc_shops set avgsort=null where sid=5");
		Util.Uid = 1;
		Favorit fav = Robolectric.buildActivity(Favorit.class, home(Favorit.class, 1)).setup().get();
		ListView list = fav.findViewById(R.id.home_listview);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(1, rows(list));
		assertEquals("蜀香川菜馆", text(list, 0, R.id.home_item_name));

		server.hold();
		CFavorit edit = Robolectric.buildActivity(CFavorit.class, new Intent()).setup().get();
		ListView shops = edit.findViewById(R.id.home_listview);
		// With the server held, only the loading footer is in the list; clicking it must be
		// ignored.
		shops.performItemClick(shops.getAdapter().getView(0, null, shops), 0, 0); // the loading footer
		assertTrue(server.open());
		waitUntil(() -> shops.getFooterViewsCount() == 0);
		assertEquals(1, rows(shops));
		server.exec("update sc_shops set avgsort=7 where sid=5");
	}

	/**
	 * Idles the main looper so the list lays out its rows, then clicks the row at adapter position
	 * pos. getChildAt counts only visible rows, hence the offset by the first visible position.
	 */
	private static void tap(ListView list, int pos) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
	}
}
