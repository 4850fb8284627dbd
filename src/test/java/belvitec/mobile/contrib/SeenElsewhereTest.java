/*
 * Drives contribution screens the way a user does (adding a shop and a branch, uploading a dish
 * picture, reviewing, favouriting, taking an environment photo) and then opens listing screens of
 * the shop, member and dish areas to check that what was submitted appears there. Each next screen
 * is built with Robolectric from the intent the previous screen started, so the tests follow the
 * app's own navigation. shows and pictured poll a list or gallery for up to eight seconds because
 * the listings may fill in after the screen is set up. Util.Uid, Util.city and Util.cityname are
 * static values each test sets before opening the screens that read them.
 */
package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import belvitec.mobile.AddBranch;
import belvitec.mobile.AddPicture;
import belvitec.mobile.AddReview;
import belvitec.mobile.AddShop;
import belvitec.mobile.AlbumPictures;
import belvitec.mobile.City;
import belvitec.mobile.R;
import belvitec.mobile.SelectAlbum;
import belvitec.mobile.Util;
import belvitec.mobile.member.Favorit;
import belvitec.mobile.member.Photo;
import belvitec.mobile.member.Shops;
import belvitec.mobile.shop.Branch;
import belvitec.mobile.shop.HuanJing;
import belvitec.mobile.shop.Info;

/** What a contribution screen submits, seen afterwards through the listing screens of the other areas. */
public class SeenElsewhereTest extends ContribTestCase {

	/**
	 * setup() takes the activity through create, start and resume, so the returned screen already
	 * has its views and has run its first loading with i as its launch intent.
	 */
	static <T extends Activity> T start(Class<T> screen, Intent i) {
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** The screen the activity started last, started in turn. */
	static <T extends Activity> T next(Activity a, Class<T> screen) {
		// Takes the intent that a queued with startActivity; the assert then fails with both class
		// names if a started a different screen, and a null intent here throws instead.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return start(screen, i);
	}

	/** A list of member 1's, as the member home opens it (Bundle uid). */
	static <T extends Activity> T mine(Class<T> screen) {
		// uid 1 is the same member id each test puts in Util.Uid, so this lists the contributions
		// the test has just made.
		Bundle b = new Bundle();
		b.putInt("uid", 1);
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b));
	}

	/** The texts of view id in the list's rows (footer left out), each followed by "|". */
	static String column(AdapterView<?> list, int id) {
		// A list whose adapter is not set yet gives the empty string, so the polling in shows
		// keeps waiting instead of throwing.
		if (list.getAdapter() == null)
			return "";
		// A list with a footer has its adapter wrapped in HeaderViewListAdapter; counting the
		// wrapped adapter leaves the footer out, while getView still goes through the outer
		// adapter, so positions line up only while the list has no header views.
		int n = list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
				: list.getAdapter().getCount();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append('|');
		return s.toString();
	}

	/** Waits until view id of a row of list a.listId shows text; returns the column. */
	static String shows(Activity a, int listId, int id, String text) throws Exception {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		// The loop ends once the column contains text or eight seconds pass; the assert below then
		// reports the last column it saw.
		long end = System.currentTimeMillis() + 8000;
		while (!column(list, id).contains(text) && System.currentTimeMillis() < end)
			idle(100);
		// contains is a substring test over the joined column, so text can also match part of a
		// longer name; callers that need an exact row compare the returned column, as the first
		// test does with "江南小馆|".
		assertTrue(a.getClass().getName() + " lacks " + text + ": " + column(list, id), column(list, id).contains(text));
		return column(list, id);
	}

	/** Waits until one of the gallery's pictures, downloaded to the device, holds content. */
	static void pictured(Activity a, int galleryId, String content) throws Exception {
		AdapterView<?> gallery = (AdapterView<?>) a.findViewById(galleryId);
		long end = System.currentTimeMillis() + 8000;
		boolean found = false;
		// Each pass idles first and then checks every item again, so a picture whose download
		// completes between passes is found on the next pass.
		while (!found && System.currentTimeMillis() < end) {
			idle(100);
			for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
				File f = new File((String) ((Map<?, ?>) gallery.getAdapter().getItem(i)).get("file"));
				// Items are maps whose "file" entry is a device path; isFile() short-circuits
				// before readAllBytes for a file not yet written, and found stays true once any
				// file's whole UTF-8 content equals content.
				found |= f.isFile() && new String(Files.readAllBytes(f.toPath()), "UTF-8").equals(content);
			}
		}
		assertTrue(a.getClass().getName() + " does not show the picture " + content, found);
	}

	static void bottom(Activity page, int id) throws Exception {
		// The bottom menu is a popup window, and the wait also requires that the latest popup
		// belongs to page, so a popup left by an earlier screen is never clicked.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getContext() == page);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	static void review(AddReview a, String text) throws Exception {
		// One star per rating row is clicked only while start_layout is visible; when it is
		// hidden, the review is submitted with its text alone.
		for (int star : new int[] { R.id.review_a_start4, R.id.review_b_start4, R.id.review_c_start5 })
			if (a.findViewById(R.id.start_layout).getVisibility() == android.view.View.VISIBLE)
				a.findViewById(star).performClick();
		type(a, R.id.review_info, text);
		a.findViewById(R.id.review_add).performClick();
		// Submitting is taken as done when the screen finishes; the toast check that follows tells
		// a successful submit apart from a finish for another reason.
		waitUntil(a::isFinishing);
		assertEquals("点评成功，感谢您的参与", toast());
	}

	static Intent shopList(String aid) {
		// All extras are strings here, so aid is passed as text such as "22" or "121".
		return new Intent(RuntimeEnvironment.getApplication(), belvitec.mobile.shop.List.class).putExtra("order", "0")
				.putExtra("aid", aid).putExtra("catid", "0").putExtra("aidname", "商区");
	}

	/** The page of the shop called name, opened from its row in the list of business area aid (which caches it). */
	static Info shopPage(String aid, String name) throws Exception {
		belvitec.mobile.shop.List list = start(belvitec.mobile.shop.List.class, shopList(aid));
		ListView rows = (ListView) list.findViewById(R.id.home_listview);
		// Splitting "A|B|" on '|' gives [A, B] (the trailing empty part is dropped), so indexOf
		// matches a whole name and yields its row position.
		int i = java.util.Arrays.asList(shows(list, R.id.home_listview, R.id.home_item_name, name).split("\\|")).indexOf(name);
		// The click goes to the row's home_item_img view, and Info is expected as the next started
		// screen.
		rows.getAdapter().getView(i, null, rows).findViewById(R.id.home_item_img).performClick();
		return next(list, Info.class);
	}

	@Test
	public void aNewShopIsListedInItsCityAndAreaAndAmongTheMembersShopsAndABranchAmongItsShopsBranches() throws Exception {
		Util.Uid = 1;
		AddShop add = start(AddShop.class, new Intent(RuntimeEnvironment.getApplication(), AddShop.class));
		type(add, R.id.shop_name, "江南小馆");
		add.findViewById(R.id.shop_leixing).performClick();
		tapDialogRow("粤菜");
		int[] pickers = { R.id.shop_city, R.id.shop_area, R.id.shop_area2 };
		String[] places = { "上海", "徐汇区", "徐家汇" };
		// place is copied into a local each pass because the lambda needs an effectively final
		// value and i keeps changing.
		for (int i = 0; i < 3; i++) {
			String place = places[i];
			add.findViewById(pickers[i]).performClick();
			answer(add, City.class, c -> tapRow((ListView) c.findViewById(R.id.city_listview), place));
		}
		add.findViewById(R.id.submit).performClick();
		waitUntil(add::isFinishing);
		assertEquals("商户已提交，感谢您的分享", toast());

		// Util.city and Util.cityname are set before the list is started; area "22" must list only
		// the new shop, so the column is exactly one entry.
		Util.city = 2;
		Util.cityname = "上海";
		assertEquals("江南小馆|", shows(start(belvitec.mobile.shop.List.class, shopList("22")), R.id.home_listview, R.id.home_item_name, "江南小馆"));
		// The new shop must be the first row of member 1's shops, whatever rows follow.
		assertTrue(shows(mine(Shops.class), R.id.home_listview, R.id.home_item_name, "江南小馆").startsWith("江南小馆|"));

		// a branch of a shop that had none, added from its page's branches, then listed there
		Util.city = 1;
		Info page = shopPage("121", "蜀香川菜馆");
		page.findViewById(R.id.shop_fend).performClick();
		Branch none = next(page, Branch.class);
		// The branches screen of a shop with no branches still offers submit, which leads on to
		// AddBranch.
		none.findViewById(R.id.submit).performClick();
		AddBranch branch = next(none, AddBranch.class);
		type(branch, R.id.shop_fdname, "五道口店");
		branch.findViewById(R.id.submit).performClick();
		waitUntil(branch::isFinishing);
		assertEquals("商户已提交，感谢您的分享", toast());
		// A fresh Info from the same intent reloads the page, since the earlier one was built
		// before the branch existed.
		Info again = start(Info.class, page.getIntent());
		again.findViewById(R.id.shop_fend).performClick();
		// The branch list is expected to show exactly one row carrying the parent shop's name, not
		// the branch name typed above.
		assertEquals("蜀香川菜馆|", shows(next(again, Branch.class), R.id.home_listview, R.id.home_item_name, "蜀香川菜馆"));
	}

	@Test
	public void aDishPictureShowsAmongTheDishsAndTheMembersPicturesAndADishReviewOnTheDishPageAndTheMembersReviews() throws Exception {
		Util.Uid = 1;
		// The text written into the camera file is what pictured later compares with each
		// downloaded file, so it must be unique to this picture.
		AddPicture up = AddPictureTest.open(3, 1, write(Util.getAppPath() + "/Camera/s1.jpg", "kung pao chicken"));
		up.findViewById(R.id.pic_album_name_r).performClick();
		// The album is chosen by its dish name in SelectAlbum; the listing intent below names
		// album "6" of shop "3", which that pick must have put the picture in.
		answer(up, SelectAlbum.class, s -> tapRow((ListView) s.findViewById(R.id.shop_review), "宫保鸡丁"));
		AddPictureTest.submitAndWait(up);
		Intent pics = new Intent(RuntimeEnvironment.getApplication(), AlbumPictures.class).putExtra("sid", "3").putExtra("albumid", "6")
				.putExtra("name", "蜀香川菜馆").putExtra("title", "宫保鸡丁");
		pictured(start(AlbumPictures.class, pics), R.id.pics, "kung pao chicken");

		Photo photos = mine(Photo.class);
		assertEquals("宫保鸡丁|", shows(photos, R.id.pic_list, R.id.title, "宫保鸡丁"));
		// grid.getChildAt(0) needs laid-out children, so the test idles before tapping the first
		// picture.
		idle(300);
		AdapterView<?> grid = (AdapterView<?>) photos.findViewById(R.id.pic_list);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The started intent is kept so the dish page can be opened twice: once to review, and
		// once afresh to see that review.
		Intent dish = shadowOf(photos).getNextStartedActivity();
		belvitec.mobile.meishi.Info page = start(belvitec.mobile.meishi.Info.class, dish);
		bottom(page, R.id.menu_bottom_bt3);
		// Prefixing the dish name keeps this review text distinct from the other test's review
		// built on the same AddReviewTest.TEXT.
		String text = "宫保鸡丁" + AddReviewTest.TEXT;
		review(next(page, AddReview.class), text);
		shows(start(belvitec.mobile.meishi.Info.class, dish), R.id.album_review, R.id.review_info, text);

		belvitec.mobile.member.Review mine = mine(belvitec.mobile.member.Review.class);
		// The meishi button is clicked before the wait so the list polled is the one that button
		// selects; its first title must then be the dish.
		mine.findViewById(R.id.meishi).performClick();
		shows(mine, R.id.home_listview, R.id.info, text);
		assertTrue(column((ListView) mine.findViewById(R.id.home_listview), R.id.title).startsWith("宫保鸡丁|"));
	}

	@Test
	public void fromAShopPageAFavouriteAReviewAndAnEnvironmentPictureShowWhereTheyBelong() throws Exception {
		Util.Uid = 1;
		// The media provider is registered with no picked file, since the picture in this test
		// comes from the camera through takePhoto.
		media(null);
		Info info = shopPage("131", "粤港茶餐厅");

		bottom(info, R.id.menu_bottom_bt4);
		// The wait polls until the favourite toast appears; the assert repeats it so a timeout
		// fails with the expected text shown.
		waitUntil(() -> "收藏成功".equals(toast()));
		assertEquals("收藏成功", toast());
		shows(mine(Favorit.class), R.id.home_listview, R.id.home_item_name, "粤港茶餐厅");

		info.findViewById(R.id.review_more).performClick();
		belvitec.mobile.shop.Review reviews = next(info, belvitec.mobile.shop.Review.class);
		reviews.findViewById(R.id.menu_share).performClick();
		String text = "早茶" + AddReviewTest.TEXT;
		review(next(reviews, AddReview.class), text);
		// A new screen from the reviews screen's own intent is opened to see the added review,
		// since the first one was built before it existed.
		shows(start(belvitec.mobile.shop.Review.class, reviews.getIntent()), R.id.shop_review, R.id.review_info, text);
		belvitec.mobile.member.Review mine = mine(belvitec.mobile.member.Review.class);
		assertTrue(shows(mine, R.id.home_listview, R.id.info, text).startsWith(text + "|"));
		// The member's newest review row must carry both this text and the shop's name in its
		// first position.
		assertTrue(column((ListView) mine.findViewById(R.id.home_listview), R.id.name).startsWith("粤港茶餐厅|"));

		info.findViewById(R.id.shop_pic).performClick();
		HuanJing gallery = next(info, HuanJing.class);
		gallery.findViewById(R.id.menu_share).performClick();
		tapDialogRow("拍照上传");
		// takePhoto answers the PhotoVideo screen the dialog row opened, writes the camera file
		// and hands the result back to gallery, which then starts AddPicture.
		takePhoto(gallery, "dining hall");
		AddPicture up = next(gallery, AddPicture.class);
		type(up, R.id.pic_name, "大厅");
		AddPictureTest.submitAndWait(up);
		// A fresh HuanJing from the same intent must list a downloaded picture whose content is
		// the camera file's text.
		pictured(start(HuanJing.class, gallery.getIntent()), R.id.shop_hj, "dining hall");
	}
}
