/*
 * Collects a three-part star rating, a written review and an optional price for a shop, or for an
 * album when a positive album id is passed, and posts them to the review endpoint. onCreate reads
 * the intent extras and wires the back, submit and star views to the single onClick handler. In
 * album mode it presets all three scores to 5 and hides the stars. onClick updates the score
 * fields and star images for star taps, and for the submit button it checks the fields in order
 * before sending them on a background thread. The server reply is shown in a message box, and an
 * accepted review closes the screen.
 */
package belvitec.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

public class AddReview extends Activity implements View.OnClickListener {

	/**
	 * Shop id from the "sid" extra, sent unchanged with the review.
	 */
	private int sid = 0;
	/**
	 * Scores for star rows a, b and c (sort1, sort2, sort3). Each is 0 until a star in its row is
	 * tapped and then 1 to 5, and submit refuses to send while any of them is still 0.
	 */
	private int sort1 = 0;
	private int sort2 = 0;
	private int sort3 = 0;

	/**
	 * Id from the "albumid" extra. It stays 0 when the read fails, and any value above 0 switches
	 * the screen to album mode.
	 */
	private int albumid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and
		// setFeatureInt to be called after it, so these three calls must keep this order.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.addreview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_city);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Only the albumid read is guarded, so a failure there leaves albumid at 0. The sid and
		// shop name reads below have no such guard.
		try{
			albumid = this.getIntent().getExtras().getInt("albumid");
		}catch(Exception e){
			//
		}
		sid = this.getIntent().getExtras().getInt("sid");


		((TextView)findViewById(R.id.menu_text)).setText("发表点评");
		
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.review_add).setOnClickListener(this);

		// In album mode the three scores are preset to 5, so the score checks on submit always
		// pass, and the star row is hidden with no listeners. Otherwise each of the fifteen star
		// views gets this activity as its listener.
		if(albumid>0){
			//只针对相册的点评，默认完成评分
			sort3 = 5;
			sort2 = 5;
			sort1 = 5;
			
			//隐藏评分按钮
			this.findViewById(R.id.start_layout).setVisibility(View.GONE);
		}else{
			this.findViewById(R.id.review_a_start1).setOnClickListener(this);
			this.findViewById(R.id.review_a_start2).setOnClickListener(this);
			this.findViewById(R.id.review_a_start3).setOnClickListener(this);
			this.findViewById(R.id.review_a_start4).setOnClickListener(this);
			this.findViewById(R.id.review_a_start5).setOnClickListener(this);

			this.findViewById(R.id.review_b_start1).setOnClickListener(this);
			this.findViewById(R.id.review_b_start2).setOnClickListener(this);
			this.findViewById(R.id.review_b_start3).setOnClickListener(this);
			this.findViewById(R.id.review_b_start4).setOnClickListener(this);
			this.findViewById(R.id.review_b_start5).setOnClickListener(this);

			this.findViewById(R.id.review_c_start1).setOnClickListener(this);
			this.findViewById(R.id.review_c_start2).setOnClickListener(this);
			this.findViewById(R.id.review_c_start3).setOnClickListener(this);
			this.findViewById(R.id.review_c_start4).setOnClickListener(this);
			this.findViewById(R.id.review_c_start5).setOnClickListener(this);
		}


		((TextView)findViewById(R.id.shop_name)).setText(this.getIntent().getExtras().getString("name"));
	}

	@Override
	public void onClick(View v) {
		// Shared by the star cases: each case looks up the five views of its own row and repaints
		// all of them.
		ImageView star1 = null;
		ImageView star2 = null;
		ImageView star3 = null;
		ImageView star4 = null;
		ImageView star5 = null;
		switch (v.getId()) {
		// Row a writes sort1. Tapping star n sets the score to n and draws stars 1 to n with
		// start_12 and the rest with start_10. For example, star 3 gives sort1 = 3 and images 12,
		// 12, 12, 10, 10.
		case R.id.review_a_start1:

			sort1 = 1;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_a_start1);
			star2 = (ImageView) findViewById(R.id.review_a_start2);
			star3 = (ImageView) findViewById(R.id.review_a_start3);
			star4 = (ImageView) findViewById(R.id.review_a_start4);
			star5 = (ImageView) findViewById(R.id.review_a_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_10);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_a_start2:
			sort1 = 2;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_a_start1);
			star2 = (ImageView) findViewById(R.id.review_a_start2);
			star3 = (ImageView) findViewById(R.id.review_a_start3);
			star4 = (ImageView) findViewById(R.id.review_a_start4);
			star5 = (ImageView) findViewById(R.id.review_a_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_a_start3:
			sort1 = 3;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_a_start1);
			star2 = (ImageView) findViewById(R.id.review_a_start2);
			star3 = (ImageView) findViewById(R.id.review_a_start3);
			star4 = (ImageView) findViewById(R.id.review_a_start4);
			star5 = (ImageView) findViewById(R.id.review_a_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_a_start4:
			sort1 = 4;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_a_start1);
			star2 = (ImageView) findViewById(R.id.review_a_start2);
			star3 = (ImageView) findViewById(R.id.review_a_start3);
			star4 = (ImageView) findViewById(R.id.review_a_start4);
			star5 = (ImageView) findViewById(R.id.review_a_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_a_start5:
			sort1 = 5;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_a_start1);
			star2 = (ImageView) findViewById(R.id.review_a_start2);
			star3 = (ImageView) findViewById(R.id.review_a_start3);
			star4 = (ImageView) findViewById(R.id.review_a_start4);
			star5 = (ImageView) findViewById(R.id.review_a_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_12);
			break;
		//环境星级点击
		case R.id.review_b_start1:
			sort2 = 1;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_b_start1);
			star2 = (ImageView) findViewById(R.id.review_b_start2);
			star3 = (ImageView) findViewById(R.id.review_b_start3);
			star4 = (ImageView) findViewById(R.id.review_b_start4);
			star5 = (ImageView) findViewById(R.id.review_b_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_10);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_b_start2:
			sort2 = 2;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_b_start1);
			star2 = (ImageView) findViewById(R.id.review_b_start2);
			star3 = (ImageView) findViewById(R.id.review_b_start3);
			star4 = (ImageView) findViewById(R.id.review_b_start4);
			star5 = (ImageView) findViewById(R.id.review_b_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_b_start3:
			sort2 = 3;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_b_start1);
			star2 = (ImageView) findViewById(R.id.review_b_start2);
			star3 = (ImageView) findViewById(R.id.review_b_start3);
			star4 = (ImageView) findViewById(R.id.review_b_start4);
			star5 = (ImageView) findViewById(R.id.review_b_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_b_start4:
			sort2 = 4;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_b_start1);
			star2 = (ImageView) findViewById(R.id.review_b_start2);
			star3 = (ImageView) findViewById(R.id.review_b_start3);
			star4 = (ImageView) findViewById(R.id.review_b_start4);
			star5 = (ImageView) findViewById(R.id.review_b_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_b_start5:
			sort2 = 5;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_b_start1);
			star2 = (ImageView) findViewById(R.id.review_b_start2);
			star3 = (ImageView) findViewById(R.id.review_b_start3);
			star4 = (ImageView) findViewById(R.id.review_b_start4);
			star5 = (ImageView) findViewById(R.id.review_b_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_12);
			break;
		//服务星级点击
		case R.id.review_c_start1:
			sort3 = 1;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_c_start1);
			star2 = (ImageView) findViewById(R.id.review_c_start2);
			star3 = (ImageView) findViewById(R.id.review_c_start3);
			star4 = (ImageView) findViewById(R.id.review_c_start4);
			star5 = (ImageView) findViewById(R.id.review_c_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_10);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_c_start2:
			sort3 = 2;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_c_start1);
			star2 = (ImageView) findViewById(R.id.review_c_start2);
			star3 = (ImageView) findViewById(R.id.review_c_start3);
			star4 = (ImageView) findViewById(R.id.review_c_start4);
			star5 = (ImageView) findViewById(R.id.review_c_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_10);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_c_start3:
			sort3 = 3;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_c_start1);
			star2 = (ImageView) findViewById(R.id.review_c_start2);
			star3 = (ImageView) findViewById(R.id.review_c_start3);
			star4 = (ImageView) findViewById(R.id.review_c_start4);
			star5 = (ImageView) findViewById(R.id.review_c_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_10);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_c_start4:
			sort3 = 4;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_c_start1);
			star2 = (ImageView) findViewById(R.id.review_c_start2);
			star3 = (ImageView) findViewById(R.id.review_c_start3);
			star4 = (ImageView) findViewById(R.id.review_c_start4);
			star5 = (ImageView) findViewById(R.id.review_c_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_10);
			break;
		case R.id.review_c_start5:
			sort3 = 5;
			//星星级别
			star1 = (ImageView) findViewById(R.id.review_c_start1);
			star2 = (ImageView) findViewById(R.id.review_c_start2);
			star3 = (ImageView) findViewById(R.id.review_c_start3);
			star4 = (ImageView) findViewById(R.id.review_c_start4);
			star5 = (ImageView) findViewById(R.id.review_c_start5);
			
			star1.setImageResource(R.drawable.start_12);
			star2.setImageResource(R.drawable.start_12);
			star3.setImageResource(R.drawable.start_12);
			star4.setImageResource(R.drawable.start_12);
			star5.setImageResource(R.drawable.start_12);
			break;

		// Submit stops at the first failing check with a message box. The order is sort1, sort2
		// and sort3 nonzero, then the review text present, then its length.
		case R.id.review_add:
			
			//星级别验证[提交前先给当前分类打分]
			if(sort1==0){
				Dialog.messageBox(this,"请先给口味打分后再提交");
				return;
			}
			if(sort2==0){
				Dialog.messageBox(this,"请先给环境打分后再提交");
				return;
			}
			if(sort3==0){
				Dialog.messageBox(this,"请先给服务打分后再提交");
				return;
			}

			// The text is trimmed before the checks, so leading and trailing spaces neither count
			// toward the length nor get sent.
			String info = ((TextView)findViewById(R.id.review_info)).getText().toString().trim();
			if(info.equals("")){
				Dialog.messageBox(this,"您输入评论");
				return;
			}
			
			// Accepts 30 through 140 characters inclusive, counted as Java chars of the trimmed
			// text. For example, 29 characters are rejected and exactly 140 are accepted.
			if(info.length()<30 || info.length()>140){
				Dialog.messageBox(this,"评论字数必须控制在30——140个之间");
				return;
			}

			// The price field is optional: empty text sends 0, and any other text is parsed as an
			// int.
			String p = ((TextView)findViewById(R.id.review_price)).getText().toString();
			int price = 0;
			if(p!=null && !p.equals("")){
				price = Integer.parseInt(p);
			}

			// The request map starts from Util.getMobile() and adds the user id and every review
			// field. In shop mode albumid is still sent, as 0.
			final Map<String, Object> data = Util.getMobile();
			data.put("uid", Util.Uid);
			data.put("albumid", albumid);
			data.put("sid", sid);
			data.put("sort1", sort1);
			data.put("sort2", sort2);
			data.put("sort3", sort3);
			data.put("info", info);
			data.put("price", price);
			//获取数据
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The request runs on this worker and the reply is handled on the UI thread. The
					// reply must carry both "Status" and "Info". Only "Ok" closes the screen.
					final JSONObject json = new HttpClient().getJSON(Util.AddReviewUrl,data);
					// Message boxes and finish touch the UI, so the reply handling is posted back
					// to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// No reply at all (the request failed) shows the same failure message.
							if(json==null){
								Dialog.messageBox(AddReview.this,"提交点评失败");
								return;
							}
							try {
								String  status = json.getString("Status");
								String  message = json.getString("Info");
								if(status.equals("Ok")){
									Dialog.messageBox(AddReview.this,message);

									// Runs the activity's own back handling through super and then
									// finishes, so the screen closes once the server accepts the
									// review.
									AddReview.super.onBackPressed();
									AddReview.this.finish();
								}else{
									Dialog.messageBox(AddReview.this,"提交点评失败：" + message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Dialog.messageBox(AddReview.this,"提交点评失败");
							}
						}
					});
				}
			}).start();

			break;
		// Leaves without sending. There is no break, so control falls into default, which only
		// breaks.
		case R.id.menu_back:
			super.onBackPressed();
			this.finish();
		default:
			break;
		}
		
	}

	//统计代码
	@Override
	protected void onResume() {
		// Each lifecycle step is forwarded to Baidu StatService after the super call, so resume
		// and pause stay paired for page statistics.
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
