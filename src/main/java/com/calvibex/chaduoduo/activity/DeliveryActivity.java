/*
 * Shows one delivery request: getDateAtStart posts the id and type extras to the getHelpDetail
 * endpoint, and the handler passes the reply to analysisFirstPageResponse. That method fills the
 * labels, loads up to three photos and remembers the contact phone. The phone, kept in phoneNum,
 * is the only state shared with the dial button. Only the back and dial views get click listeners.
 * Dialing requires a stored tmId value and a usable number, and otherwise shows a toast.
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
 * 送货信息详情
 * 
 */
public class DeliveryActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;// 返回
	private TextView companyName, name, fh_time, fh_address, fh_type, weight, fh_price, fh_date, address, companyDetail,
			yjdh, yjbh;
	private MyImageView iv_photo1, iv_photo2, iv_photo3;
	private String type, id;
	/**
	 * Holds the contact phone from the reply. It is null until analysisFirstPageResponse reaches
	 * it, and "" if the key is absent, since optString returns empty text then.
	 */
	private String phoneNum = null;

	@Override
	public int getLayout() {
		return R.layout.activity_shxx_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		companyName = (TextView) findViewById(R.id.companyName);
		fh_time = (TextView) findViewById(R.id.fh_time);
		fh_address = (TextView) findViewById(R.id.fh_address);
		name = (TextView) findViewById(R.id.name);
		fh_type = (TextView) findViewById(R.id.type);
		weight = (TextView) findViewById(R.id.weight);
		fh_price = (TextView) findViewById(R.id.fh_price);
		fh_date = (TextView) findViewById(R.id.fh_date);
		address = (TextView) findViewById(R.id.address);
		companyDetail = (TextView) findViewById(R.id.companyDetail);
		iv_photo1 = (MyImageView) findViewById(R.id.iv_photo1);
		iv_photo2 = (MyImageView) findViewById(R.id.iv_photo2);
		iv_photo3 = (MyImageView) findViewById(R.id.iv_photo3);
		yjdh = (TextView) findViewById(R.id.yjdh);
		yjbh = (TextView) findViewById(R.id.yjbh);
	}

	@Override
	public void initAction() {
		// yjdh gets no listener and onClick has no case for it, so it only acts as a label.
		go_back.setOnClickListener(this);
		yjbh.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getDateAtStart();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			analysisFirstPageResponse(response);
		}
	};

	/**
	 * * 解析本页面数据并显示
	 * 
	 * @param response
	 */
	public void analysisFirstPageResponse(String response) {
		try {
			JSONObject jonSon = new JSONObject(response);
			Log.e("送货信息", jonSon.toString());
			// Each getString throws JSONException when its key is missing, which jumps to the
			// catch and leaves the later views and phoneNum unset.
			JSONObject object = jonSon.getJSONObject("list");
			companyName.setText(object.getString("thg_name"));
			fh_time.setText("发布时间:" + object.getString("start_date"));

			fh_address.setText("发往地址：" + object.getString("thg_start_address") + "-"
					+ object.getString("thg_end_address"));

			name.setText(object.getString("goods_type"));
			fh_type.setText(object.getString("tgh_goods_name"));
			weight.setText(object.getString("thg_weight"));
			fh_price.setText(object.getString("thg_price") + "元");
			fh_date.setText(object.getString("start_date"));

			address.setText(object.getString("thg_start_address"));
			companyDetail.setText(object.getString("thg_desp"));

			// This label is set here, and then setPhoneInfo2 below sets it again using the phone
			// and contact person.
			yjdh.setText("客户姓名：" + object.optString("thg_conctact_person"));
			phoneNum = object.optString("thg_contact_phone");

			String photo = object.optString("thg_photo");
			if (StringUtil.isNotEmpty(photo)) {
				// Only the first three URLs are shown, in order in iv_photo1 to iv_photo3. Any
				// further ones are logged but not displayed.
				String[] photos = StringUtil.splitImageUrls(object.optString("thg_photo"));
				for (int i = 0; photos != null && i < photos.length; i++) {
					Log.e("photo", photos[i]);
					if (i == 0) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo1);
					}
					if (i == 1) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo2);
					}
					if (i == 2) {
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo3);
					}
				}
			}
			StringUtil.setPhoneInfo2(yjdh, object.optString("thg_contact_phone"),
					object.optString("thg_conctact_person"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getDateAtStart() {
		// Both extras are required, because getExtras() returns null for an intent without extras.
		// The values are sent as request parameters.
		id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");

		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("id", id);
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		// The reply arrives later through handler, so the screen stays blank until then.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpDetail"), params, handler, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back: // 返回
			finish();
			break;
		case R.id.yjbh: // 一键拨号
			do_yjbh();
			break;

		}

	}

	// 一键拨打电话
	private void do_yjbh() {
		if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
			ToastUtil.showShort(DeliveryActivity.this, "请登录");
		} else {
			String phone_number = this.phoneNum;
			// The last check rejects any number that "null" ends with, so the literal text "null"
			// that optString gives for a JSON null is not dialed. A null phoneNum, meaning no
			// reply yet, also leads to the toast.
			if (phone_number != null && !phone_number.equals("") && !"null".endsWith(phone_number)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than calling
				// directly.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
				startActivity(intent);
			} else {
				ToastUtil.showShort(this, "信息不全无法拨号");
			}
		}
	}

}
