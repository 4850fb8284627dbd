/*
 * Uploads one image file for a shop, together with a category that decides which fields are shown
 * and which are required. The shop id, album id, starting category and file path arrive as intent
 * extras. The category can be changed in a popup list, and the album picked through SelectAlbum.
 * The upload runs on a worker thread with the file attached as "file1". It reports its outcome as
 * an arg1 code on myHandler, and handleMessage turns the code into a message box on the UI thread.
 */
package belvitec.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import nortetia.java.net.HttpClient;

public class AddPicture extends Activity implements OnClickListener, Callback
{
	/**
	 * albumid is the dish the picture belongs to; 0 means none chosen, which blocks a type-1
	 * upload.
	 */
	private int sid, albumid;
	/**
	 * The Handler is created with the activity on the main thread, so messages sent from the
	 * upload thread are handled there by handleMessage.
	 */
	private Handler myHandler = new Handler(this);
	/**
	 * 0 means no category chosen, and submit refuses until it is 1 or 2.
	 */
	private int type = 0;
	/**
	 * Used both as a URI for the preview and as the attachment passed to HttpClient.
	 */
	private String file = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_pic);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extras = this.getIntent().getExtras();
		this.type = extras.getInt("type");
		this.sid = extras.getInt("sid");
		this.albumid = extras.getInt("albumid");
		this.file = extras.getString("file");
		((ImageView) findViewById(R.id.pic)).setImageURI(Uri.parse(this.file));
		((TextView) findViewById(R.id.menu_text)).setText("上传图片");
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.pic_submit).setOnClickListener(this);
		this.findViewById(R.id.pic_type_r).setOnClickListener(this);
		this.findViewById(R.id.pic_album_name_r).setOnClickListener(this);
		// Type 2 hides pic_layout_at and pic_layout_d, type 1 hides pic_layout_c, and any other
		// value hides all three until a category is picked.
		if (this.type == 2)
		{
			((TextView) this.findViewById(R.id.pic_type)).setText("环境图片");
			this.findViewById(R.id.pic_layout_at).setVisibility(View.GONE);
			this.findViewById(R.id.pic_layout_d).setVisibility(View.GONE);
		} else if (this.type == 1)
		{
			((TextView) this.findViewById(R.id.pic_type)).setText("菜品图片");
			this.findViewById(R.id.pic_layout_c).setVisibility(View.GONE);
		} else
		{
			this.findViewById(R.id.pic_layout_at).setVisibility(View.GONE);
			this.findViewById(R.id.pic_layout_d).setVisibility(View.GONE);
			this.findViewById(R.id.pic_layout_c).setVisibility(View.GONE);
		}

		// The passed-in album name is shown only when an album id came with the intent.
		if (this.albumid != 0)
			((TextView) this.findViewById(R.id.pic_album_name)).setText(extras.getString("name"));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.pic_type_r:
			// The popup is rebuilt on each tap from Util.getPictureType, with one row per map
			// showing its "name".
			View layout = this.getLayoutInflater().inflate(R.layout.pop, null);
			((TextView) layout.findViewById(R.id.pop_title)).setText("选择图片类型");
			ListView lv = (ListView) layout.findViewById(R.id.pop_listview);
			SimpleAdapter adp = new SimpleAdapter(this, Util.getPictureType(), R.layout.pop_item,
					new String[] { "name" }, new int[] { R.id.pop_item_txt });
			lv.setAdapter(adp);
			final Dialog dlg = new Dialog(AddPicture.this, R.style.dialog);
			dlg.setContentView(layout);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.alpha = 1.0f; // 透明度
			wl.dimAmount = 0.6f; // 背景灰度

			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setAttributes(wl);
			lv.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
					// Layouts are shown again as well as hidden, because the earlier type may have
					// hidden them. A catid other than 1 or 2 changes type but leaves the label and
					// layouts unchanged.
					type = Integer.parseInt(map.get("catid"));
					if (type == 2)
					{
						((TextView) AddPicture.this.findViewById(R.id.pic_type)).setText("环境图片");
						AddPicture.this.findViewById(R.id.pic_layout_at).setVisibility(View.GONE);
						AddPicture.this.findViewById(R.id.pic_layout_d).setVisibility(View.GONE);
						AddPicture.this.findViewById(R.id.pic_layout_c).setVisibility(View.VISIBLE);
					} else if (type == 1)
					{
						((TextView) AddPicture.this.findViewById(R.id.pic_type)).setText("菜品图片");
						AddPicture.this.findViewById(R.id.pic_layout_c).setVisibility(View.GONE);
						AddPicture.this.findViewById(R.id.pic_layout_at).setVisibility(View.VISIBLE);
						AddPicture.this.findViewById(R.id.pic_layout_d).setVisibility(View.VISIBLE);
					}
					dlg.dismiss();
				}
			});
			// This button only closes the popup; type keeps its last value.
			layout.findViewById(R.id.pop_submit).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			dlg.show();
			break;
		case R.id.pic_album_name_r:
			Intent i = new Intent(AddPicture.this, SelectAlbum.class);
			Bundle extras = new Bundle();
			extras.putInt("sid", AddPicture.this.sid);
			i.putExtras(extras);
			// The chosen album comes back with request code 1238.
			startActivityForResult(i, 1238);
			break;
		case R.id.pic_submit:
			final String info = ((EditText) this.findViewById(R.id.pic_review)).getText().toString().trim();
			final String title = ((TextView) this.findViewById(R.id.pic_name)).getText().toString().trim();
			// The checks run in order: a category must be set, a dish picture needs an album, and
			// an environment picture needs a title. For example, type 1 with an album passes even
			// with an empty title.
			if (this.type == 0)
				nortetia.android.ui.Dialog.messageBox(this, "请先选择您要上传的图片类型");
			else if (this.type == 1 && this.albumid == 0)
				nortetia.android.ui.Dialog.messageBox(this, "请选择菜品");
			else if (this.type == 2 && title.equals(""))
				nortetia.android.ui.Dialog.messageBox(this, "请输入图片的名称");
			else
			{
				// Not cancelable, so the form cannot be used while the upload runs.
				final ProgressDialog dlgpic = new ProgressDialog(AddPicture.this);
				dlgpic.setMessage("正在上传图片,请稍后...");
				dlgpic.setCancelable(false);
				dlgpic.show();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// sid, albumid and type are read when the thread runs, not when the button
						// was pressed.
						Map<String, Object> params = Util.getMobile();
						params.put("uid", Util.Uid);
						params.put("sid", AddPicture.this.sid);
						params.put("albumid", AddPicture.this.albumid);
						params.put("name", title);
						params.put("info", info);
						params.put("images_type", AddPicture.this.type);
						HttpClient hc = new HttpClient();
						hc.addAttachment("file1", AddPicture.this.file);
						JSONObject json = hc.getJSON(Util.UploadImage, params);
						// arg1 codes: 1 means accepted, 2 means no reply or a reply without
						// Status/Info, and 3 means rejected, with the server's Info in obj.
						Message msg = new Message();
						dlgpic.cancel();
						if (json == null)
						{
							msg.arg1 = 2;
							myHandler.sendMessage(msg);
						} else
						{
							try
							{
								String status = json.getString("Status");
								String message = json.getString("Info");
								if (status.equals("Ok"))
								{
									msg.arg1 = 1;
									myHandler.sendMessage(msg);
								} else
								{
									msg.arg1 = 3;
									msg.obj = message;
									myHandler.sendMessage(msg);
								}
							} catch (JSONException e)
							{
								msg.arg1 = 2;
								myHandler.sendMessage(msg);
							}
						}
					}

				}).start();
			}
			break;
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// Any other request or a cancelled pick is ignored. A result without an albumid extra
		// resets it to 0.
		if (request == 1238 && result == Activity.RESULT_OK)
		{
			((TextView) this.findViewById(R.id.pic_album_name)).setText(data.getStringExtra("name"));
			this.albumid = data.getIntExtra("albumid", 0);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.arg1)
		{
		// After a successful upload the message box is shown and the screen closes.
		case 1:
			nortetia.android.ui.Dialog.messageBox(this, "图片已上传，请等待审核");
			super.onBackPressed();
			this.finish();
			break;
		case 2:
			nortetia.android.ui.Dialog.messageBox(this, "图片上传失败");
			break;
		case 3:
			nortetia.android.ui.Dialog.messageBox(this, msg.obj.toString());
			break;
		}
		// Returning false lets the Handler's own handleMessage run too after this one.
		return false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with onPause so the analytics library can time each visit to this screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
