package belvitec.mobile;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;

/** Screens whose bottom menu, address bar or loading popup comes half a second after they open. */
public class LeftAtOnceTest extends AppTestCase {

	/** Opens the screen and destroys it at once (back, or a rotation): its timer must show nothing on the gone window. */
	static void leaveAtOnce(Class<? extends Activity> screen, Intent i) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, i).setup();
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(); // none yet, unless the machine was slow
		c.pause().stop().destroy();
		idle(700);
		assertSame(screen.getName(), shown, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aScreenLeftBeforeItsMenuAppearsShowsNone() throws Exception {
		Util.Uid = 1;
		leaveAtOnce(belvitec.mobile.member.Home.class, new Intent());
		leaveAtOnce(belvitec.mobile.more.Home.class, new Intent());
		leaveAtOnce(belvitec.mobile.shop.FuJin.class, new Intent());
		leaveAtOnce(belvitec.mobile.shop.Info.class, new Intent().putExtra("sid", 1).putExtra("name", "老城涮肉").putExtra("logo", Util.getAppPath() + "/uploads/noimg.gif"));
		leaveAtOnce(AlbumInfo.class, new Intent().putExtra("sid", "3").putExtra("albumid", "5").putExtra("name", "水煮鱼").putExtra("title", "蜀香川菜馆")
				.putExtra("thumb", Util.getAppPath() + "/uploads/noimg.gif").putExtra("likes", "20").putExtra("num", "2"));
		leaveAtOnce(belvitec.mobile.meishi.Home.class, new Intent());
		leaveAtOnce(belvitec.mobile.meishi.More.class, new Intent());
		leaveAtOnce(belvitec.mobile.coupon.Home.class, new Intent());
		leaveAtOnce(belvitec.mobile.coupon.FuJin.class, new Intent());
		leaveAtOnce(belvitec.mobile.coupon.FuJin2.class, new Intent());
	}
}
