/*
 * Shows the details of one posting chosen by the "id" and "type" extras. getDateAtStart posts
 * those with the key and code to "getHelpDetail", and the handler hands each reply's "response"
 * string to analysisFirstPageResponse. That method fills the text views, loads up to three photos
 * and the view count, and stores the contact phone in a field. do_yjbh later dials that stored
 * number, and only for a logged-in user.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.MyImageView;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TemporaryActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private TextView tempTitle ,tempPrice ,tempHotilName ,tempTime ,tempAddress ,tv_desp,tv_viewCount ,yjdh ,yjbh;
	private MyImageView iv_photo1, iv_photo2, iv_photo3;
	private String id ,type;
	private String conctact_phoneNum=null;
	
	/**
	 * msg.what is not checked, so any message is parsed as a detail reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			analysisFirstPageResponse(msg.getData().getString("response"));
		}
	};
	
	@Override
	public int getLayout() {
		return R.layout.activity_lsg_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		tempTitle = (TextView)findViewById(R.id.tempTitle);
		tempPrice = (TextView)findViewById(R.id.tempPrice);
		tempHotilName = (TextView)findViewById(R.id.tempHotilName);
		tempTime = (TextView)findViewById(R.id.tempTime);
		tempAddress = (TextView)findViewById(R.id.tempAddress);
		tv_desp = (TextView)findViewById(R.id.tv_desp);
		tv_viewCount = (TextView)findViewById(R.id.tv_viewCount);
		yjdh = (TextView)findViewById(R.id.yjdh);
		yjbh = (TextView)findViewById(R.id.yjbh);
		iv_photo1 = (MyImageView) findViewById(R.id.iv_photo1);
		iv_photo2 = (MyImageView) findViewById(R.id.iv_photo2);
		iv_photo3 = (MyImageView) findViewById(R.id.iv_photo3);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		yjbh.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getDateAtStart();
	}
	
	/**
	 *解析详情
	 */
	public void analysisFirstPageResponse(String response) {
		JSONObject json ,temporary;
		try {
			json = new JSONObject(response);
			// A reply without a "list" object throws JSONException here, and the screen stays
			// blank.
			temporary = json.getJSONObject("list");
			Log.e("临时工详细", temporary.toString());
			tempTitle.setText(temporary.optString("pname"));
			tempPrice.setText(temporary.optString("salary"));
			tempHotilName.setText(temporary.optString("unitName"));
			tempTime.setText("发布时间："+temporary.optString("add_date"));
			// With org.json, optString turns a JSON null into the text "null", so that text is
			// shown as 暂无 like a missing address.
			if (temporary.optString("address") == null||"null".equals(temporary.optString("address"))){
				tempAddress.setText("暂无");
			}else {
				tempAddress.setText(temporary.optString("address"));
			}
			tv_desp.setText(temporary.optString("desp"));
			yjdh.setText("客户姓名:"+temporary.optString("conctact_person"));
			// Kept for do_yjbh; it stays null until a reply is parsed, so a tap before then only
			// gets the cannot-dial toast.
			conctact_phoneNum =temporary.optString("contact_phone");
			String viewCount = StringUtil.emptyToNull(temporary.optString("viewCount"));
			if (StringUtil.isNotEmpty(temporary.optString("thwPhoto"))) {
				
				// Only the first three URLs are shown, one per image view in order, e.g. with five
				// URLs the last two are only logged.
				String[] photo = StringUtil.splitImageUrls(temporary.optString("thwPhoto"));	
				for (int i = 0; photo!=null&&i < photo.length; i++) {
					Log.e("photo", photo[i]);
					if (i==0) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[i]),
								iv_photo1);	
					}
					if (i==1) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[i]),
								iv_photo2);
					}
					if (i==2) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[i]),
								iv_photo3);
					}
				}
			}
			// A null result from emptyToNull is shown as zero views.
			if (viewCount == null) {
				tv_viewCount.setText("已有0人浏览");
			}else {
				tv_viewCount.setText("已有"+viewCount+"人浏览");
			}
			StringUtil.setPhoneInfo2(yjdh, temporary.optString("contact_phone"),
					temporary.optString("conctact_person"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/*接收传入的数据并请求详情*/
	public void getDateAtStart() {
		Intent intent = getIntent();
		// The starting intent is expected to carry "id" and "type" as string extras, which are
		// sent unchanged as request parameters.
		Bundle bundle =intent.getExtras();
		id = bundle.getString("id");
		type = bundle.getString("type");
		
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("id", id);
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpDetail") , params, handler, 1);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.yjbh :
			do_yjbh();
			break;
		}
	}
	
	private void do_yjbh() {
		// A null "tmId" counts as logged out, matching how SettingActivity clears it on logout.
		if (XiaoMianAoApplication.getStringValueByName("tmId")==null) {
			ToastUtil.showShort(TemporaryActivity.this, "请登录");
		}else {
			// The number is trimmed before the checks, so one made only of spaces becomes empty
			// and falls through to the toast.
			String phone_number = conctact_phoneNum == null ? null : conctact_phoneNum.trim();
			if (phone_number != null 
					&& !phone_number.equals("")
					&& !"null".endsWith(phone_number)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + phone_number));
				startActivity(intent);
			} else {
				ToastUtil.showShort(TemporaryActivity.this, "信息不全无法拨号");
			}
		}
	}

}
