/*
 * Exercises the picture-upload form and the camera screen. Each form test opens AddPicture through
 * open with sid, type and file extras, clicks through the pickers and refusal messages, submits,
 * and reads the stored row back with server.row or server.one. The first test also follows the new
 * picture into the dish gallery and compares the downloaded file's bytes with what was written.
 * The last test drives PhotoVideo's result handling directly through its shadow. Util.Uid is set
 * before each form test because the stored row records that user.
 */
package belvitec.mobile.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import belvitec.mobile.AddPicture;
import belvitec.mobile.AlbumPictures;
import belvitec.mobile.R;
import belvitec.mobile.SelectAlbum;
import belvitec.mobile.Util;
import nortetia.android.ui.PhotoVideo;

public class AddPictureTest extends ContribTestCase {

	/**
	 * Opens the form with albumid 0 and an empty name, so no dish is chosen yet. Type 1 opens it
	 * as a dish picture, and type 0 with no picture type chosen.
	 */
	static AddPicture open(int sid, int type, String file) {
		Bundle b = new Bundle();
		b.putInt("sid", sid);
		b.putInt("albumid", 0);
		b.putInt("type", type);
		b.putString("file", file);
		b.putString("title", "店名");
		b.putString("name", "");
		return Robolectric.buildActivity(AddPicture.class, new Intent(RuntimeEnvironment.getApplication(), AddPicture.class).putExtras(b)).setup().get();
	}

	/**
	 * The activity finishing is the only sign of a successful upload that these tests use, so this
	 * blocks on isFinishing after the click.
	 */
	static void submitAndWait(AddPicture a) throws Exception {
		a.findViewById(R.id.pic_submit).performClick();
		waitUntil(() -> a.isFinishing());
	}

	@Test
	public void memberUploadsADishPictureToANewlyNamedDish() throws Exception {
		Util.Uid = 1;
		String file = write(Util.getAppPath() + "/Camera/p1.jpg", "sesame cake picture");
		AddPicture a = open(1, 1, file);
		assertEquals("菜品图片", text(a, R.id.pic_type));
		assertEquals(View.GONE, a.findViewById(R.id.pic_layout_c).getVisibility());
		// With type 1 but albumid 0, the submit is refused on the form, asking for a dish.
		a.findViewById(R.id.pic_submit).performClick();
		assertEquals("请选择菜品", toast());

		a.findViewById(R.id.pic_album_name_r).performClick();
		// The lambda runs against the SelectAlbum screen started by the click. The dish chosen
		// there comes back into the form's dish field, as checked right after.
		answer(a, SelectAlbum.class, s -> {
			assertEquals("手切鲜羊肉,\n铜锅涮肚,\n", rows((ListView) s.findViewById(R.id.shop_review)));
			s.findViewById(R.id.menu_share).performClick();
			Dialog add = ShadowDialog.getLatestDialog();
			// An empty name, then a name already in the shop's list, are both refused inside the
			// dialog. Only the third, new name is accepted and becomes the chosen dish.
			add.findViewById(R.id.pop_submit).performClick();
			assertEquals("请输入菜品名称", toast());
			((EditText) add.findViewById(R.id.pop_edit)).setText("铜锅涮肚");
			add.findViewById(R.id.pop_submit).performClick();
			assertEquals("该菜名已存在，请从列表中选择", toast());
			((EditText) add.findViewById(R.id.pop_edit)).setText("麻酱烧饼");
			add.findViewById(R.id.pop_submit).performClick();
		});
		assertEquals("麻酱烧饼", text(a, R.id.pic_album_name));
		type(a, R.id.pic_review, "刚出炉的烧饼");
		submitAndWait(a);
		assertEquals("图片已上传，请等待审核", toast());

		// Joining on albumid checks that the upload created a dish row for the new name and tied
		// the picture to it.
		JSONObject p = server.row("select p.*, d.name as dish from sc_pictures p join sc_shop_dishes d on d.albumid=p.albumid where p.info=?", "刚出炉的烧饼");
		// Expected, in order: sid 1, uid 1, images_type 1 for a dish picture, then the picture
		// name and the dish name, both 麻酱烧饼.
		assertEquals("1|1|1|麻酱烧饼|麻酱烧饼", p.getString("sid") + "|" + p.getString("uid") + "|" + p.getString("images_type") + "|" + p.getString("name") + "|" + p.getString("dish"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AlbumPictures.class).putExtra("sid", "1")
				.putExtra("albumid", p.getString("albumid")).putExtra("name", "老城涮肉").putExtra("title", "麻酱烧饼");
		// The gallery is filled from the server, so exactly one item shows that the new dish holds
		// only the uploaded picture.
		Gallery gallery = (Gallery) Robolectric.buildActivity(AlbumPictures.class, i).setup().get().findViewById(R.id.pics);
		waitUntil(() -> gallery.getAdapter().getCount() == 1);
		// filename is resolved under the app path, and waiting for a non-zero length covers a
		// download that is still running.
		File shown = new File(Util.getAppPath(), p.getString("filename"));
		waitUntil(() -> shown.length() > 0);
		assertEquals("sesame cake picture", new String(Files.readAllBytes(shown.toPath()), "UTF-8"));
	}

	@Test
	public void aPictureNeedsATypeThenADishOrAName() throws Exception {
		Util.Uid = 1;
		AddPicture a = open(3, 0, write(Util.getAppPath() + "/Camera/p2.jpg", "hall picture"));
		// With type 0, none of the type-dependent rows is visible yet.
		for (int row : new int[] { R.id.pic_layout_at, R.id.pic_layout_c, R.id.pic_layout_d })
			assertEquals(View.GONE, a.findViewById(row).getVisibility());
		a.findViewById(R.id.pic_submit).performClick();
		assertEquals("请先选择您要上传的图片类型", toast());
		a.findViewById(R.id.pic_type_r).performClick();
		tapDialogRow("菜品图片");
		a.findViewById(R.id.pic_submit).performClick();
		assertEquals("请选择菜品", toast());
		// Switching to an environment picture shows pic_layout_c and keeps pic_layout_at hidden,
		// so a name is now asked for instead of a dish.
		a.findViewById(R.id.pic_type_r).performClick();
		tapDialogRow("环境图片");
		assertEquals("环境图片", text(a, R.id.pic_type));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pic_layout_c).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pic_layout_at).getVisibility());
		a.findViewById(R.id.pic_submit).performClick();
		assertEquals("请输入图片的名称", toast());
		// sid 3 still has one type-2 picture, so none of the refused submits reached the server.
		assertEquals("1", server.one("select count(*) from sc_pictures where sid=3 and images_type=2"));

		type(a, R.id.pic_name, "包间");
		submitAndWait(a);
		assertEquals("图片已上传，请等待审核", toast());
		// An environment picture is stored with albumid 0 and the typed name. The highest picid is
		// the row just added.
		assertEquals("0|包间", server.one("select albumid || '|' || name from sc_pictures where sid=3 and images_type=2 order by picid desc limit 1"));
	}

	@Test
	public void cameraTakesAPictureIntoTheGivenFolderAndReturnsItsPath() throws Exception {
		media(null);
		Bundle b = new Bundle();
		b.putString("path", Util.getAppPath() + "/Camera/");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoVideo.class).putExtras(b);
		PhotoVideo p = Robolectric.buildActivity(PhotoVideo.class, i).setup().get();
		// The camera request carries an output Uri, whose path must sit under the Camera folder
		// passed in the path extra.
		android.net.Uri out = shadowOf(p).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(out.getPath(), out.getPath().startsWith(Util.getAppPath() + "/Camera/"));
		// The test writes the photo file itself before delivering the result, as a camera app
		// would.
		write(out.getPath(), "photo");
		// With request code 1 and RESULT_OK, PhotoVideo returns that same path in its file extra
		// and finishes.
		shadowOf(p).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(out.getPath(), shadowOf(p).getResultIntent().getStringExtra("file"));
		assertTrue(p.isFinishing());

		// A second instance checks that a cancelled capture passes RESULT_CANCELED back.
		PhotoVideo cancelled = Robolectric.buildActivity(PhotoVideo.class, i).setup().get();
		shadowOf(cancelled).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
