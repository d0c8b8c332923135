/*
 * Shows the details of one second-hand listing and lets a logged-in user dial its contact.
 * getDateAtStart reads the id and type extras from the launching intent and posts getHelpDetail.
 * The handler passes the reply to analysisFirstPageResponse, which fills the text views, loads up
 * to three photos and stores the contact number in phoneNum. do_yjbh later reads phoneNum to open
 * the dialer.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.net.Uri;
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

/**
 * 二手信息详情页面
 */
public class SecondHandActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView go_back;
	private TextView secondPrice, secondName, secondType, secondTime,
			secondAddress, yjdh, yjbh, tv_desp, tv_old;
	private MyImageView iv_photo1, iv_photo2, iv_photo3;
	/**
	 * Both values come from the launching intent's extras; an intent with no extras makes
	 * getExtras() return null, and the read throws.
	 */
	private String id, type;
	/**
	 * Stays null until a reply is parsed, and is shared between the parser and do_yjbh.
	 */
	private String phoneNum = null;
	private TextView tv_viewCount;

	@Override
	public int getLayout() {
		return R.layout.activity_estj_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		secondPrice = (TextView) findViewById(R.id.secondPrice);
		secondName = (TextView) findViewById(R.id.secondName);
		secondType = (TextView) findViewById(R.id.secondType);
		secondTime = (TextView) findViewById(R.id.secondTime);
		secondAddress = (TextView) findViewById(R.id.secondAddress);
		iv_photo1 = (MyImageView) findViewById(R.id.iv_photo1);
		iv_photo2 = (MyImageView) findViewById(R.id.iv_photo2);
		iv_photo3 = (MyImageView) findViewById(R.id.iv_photo3);
		yjdh = (TextView) findViewById(R.id.yjdh);
		yjbh = (TextView) findViewById(R.id.yjbh);
		tv_desp = (TextView) findViewById(R.id.tv_desp);
		tv_old = (TextView) findViewById(R.id.tv_old);
		tv_viewCount = (TextView) findViewById(R.id.tv_viewCount);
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

	public void analysisFirstPageResponse(String response) {
		try {
			// Every field comes from the "list" object, and optString returns "" for a missing
			// key. A reply without "list" throws JSONException here, and the screen stays blank.
			JSONObject json = new JSONObject(response).getJSONObject("list");
			secondPrice.setText(json.optString("thsPrice") + "元");
			secondName.setText(json.optString("thsName"));
			secondType.setText(json.optString("roomType"));
			secondTime.setText("发布时间:" + json.optString("addDate"));
			secondAddress.setText(json.optString("thsAddress"));

			tv_desp.setText(json.optString("ths_desp"));

			yjdh.setText("客户姓名:" + json.optString("ths_conctact_person"));
			phoneNum = json.optString("ths_contact_phone");

			tv_old.setText("(" + json.optString("ths_old") + ")");

			// emptyToNull turns a missing count into null, which then shows as 0. For example,
			// "12" displays as "已有12人浏览".
			String viewCountStr = StringUtil.emptyToNull(json
					.optString("viewCount"));

			if (StringUtil.isNotEmpty(json.optString("thgPhoto"))) {
				String photo[] = StringUtil.splitImageUrls(json
						.optString("thgPhoto"));
				// Only the first three URLs fill slots; any further entries are only logged.
				for (int j = 0; photo != null && j < photo.length; j++) {
					Log.e("photo", photo[j]);
					if (j == 0) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[j]),
								iv_photo1);
					}
					if (j == 1) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[j]),
								iv_photo2);
					}
					if (j == 2) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photo[j]),
								iv_photo3);
					}
				}
			}

			if (viewCountStr == null) {
				tv_viewCount.setText("已有0人浏览");
			} else {
				tv_viewCount.setText("已有" + viewCountStr + "人浏览");
			}
			// Runs last, after the contact-name text has already been set on yjdh.
			StringUtil
					.setPhoneInfo2(yjdh, json.optString("ths_contact_phone"),
							json.optString("ths_conctact_person"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getDateAtStart() {
		id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("id", id);
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpDetail"), params, handler, 1);
	}

	/**
	 * Only one request uses this handler, so every message is treated as the detail reply,
	 * whatever its what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			analysisFirstPageResponse(msg.getData().getString("response"));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.yjbh:
			do_yjbh();
			break;
		}
	}

	private void do_yjbh() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");

		} else {
			// 详情未加载时号码为空
			String phone_number = phoneNum == null ? null : phoneNum.trim();
			// A missing or blank number blocks dialing. ACTION_DIAL only opens the dialer with the
			// number filled in and does not place the call.
			if (phone_number == null || phone_number.equals("")
					|| "null".endsWith(phone_number)) {
				ToastUtil.showShort(this, "信息不全无法拨号");

			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + phone_number));
				startActivity(intent);
			}
		}
	}
}
