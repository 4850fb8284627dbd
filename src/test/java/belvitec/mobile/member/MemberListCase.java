package belvitec.mobile.member;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import belvitec.mobile.AppTestCase;

/** Helpers for the member list tests: the member home's Intent, list rows as the adapters draw them, stored messages. */
abstract class MemberListCase extends AppTestCase {
	/** Each test starts from the seed: no favourites, follows, messages or member uploads. */
	@Before
	public void clearMemberData() throws Exception {
		for (String table : new String[] { "sc_favorite", "sc_follow", "sc_message" })
			server.exec("delete from " + table);
		server.exec("delete from sc_pictures where uid>0");
		server.exec("delete from sc_members where uid>2");
	}

	/** The Intent the member home sends: Bundle uid. */
	static Intent home(Class<?> screen, int uid) {
		Bundle b = new Bundle();
		b.putInt("uid", uid);
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b);
	}

	/** Rows in the list, footer left out. */
	static int rows(AdapterView<?> list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	static String text(AdapterView<?> list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** The drawable resource image view id of a row shows. */
	static int image(AdapterView<?> list, int row, int id) {
		ImageView iv = (ImageView) list.getAdapter().getView(row, null, list).findViewById(id);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** A third member, uid returned. */
	static int member(String name) throws Exception {
		return server.insert("insert into sc_members (username, password, face, point1, regtime) values (?, 'x', 'uploads/face/1.jpg', 5, '2014-04-01 10:00:00')", name);
	}

	static void follow(int muid, int fuid) throws Exception {
		server.exec("insert into sc_follow (muid, fuid, posttime) values (?, ?, '2014-04-01 10:00:00')", muid, fuid);
	}

	static void message(int from, int to, String content) throws Exception {
		server.exec("insert into sc_message (fromuid, touid, subject, content, posttime) values (?,?,?,?,'2014-04-01 10:00:00')", from, to, content, content);
	}
}
