/*
 * Shows the detail of one rental listing, picked by the "id" and "type" extras of the starting
 * intent, and lets a signed-in user open the dialer on its contact number. initData posts a single
 * detail request. Its reply reaches `handler`, which fills the text views, loads up to three
 * photos and keeps the phone number in phoneNum for the dial button.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 详细信息展示页
 *
 */
public class RoomRentActivity extends BaseActivity implements OnClickListener {
	private TextView rentName;
	private TextView rentType;
	private TextView rentPrice;
	private TextView rentTime;
	private TextView rentAddress;
	private TextView rentDescrip;
	private ImageView go_back;
	private String id;
	private String type;
	private TextView yjbh;
	private TextView tv_viewCount;
	private MyImageView iv_photo1,iv_photo2,iv_photo3;
	/**
	 * Null until the detail reply has been parsed; after that it holds the contact phone, or an
	 * empty string when the field is absent.
	 */
	private String phoneNum = null;
	private TextView yjdh;
	@Override
	public int getLayout() {
		return R.layout.activity_cfcz_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		rentName = (TextView) findViewById(R.id.rentName);
		rentType = (TextView) findViewById(R.id.rentType);
		rentPrice = (TextView) findViewById(R.id.rentPrice);
		rentTime = (TextView) findViewById(R.id.rentTime);
		rentAddress = (TextView) findViewById(R.id.rentAddress);
		rentDescrip = (TextView) findViewById(R.id.rentDescrip);
		tv_viewCount = (TextView) findViewById(R.id.tv_viewCount);
		iv_photo1 = (MyImageView) findViewById(R.id.iv_photo1);
		iv_photo2 = (MyImageView) findViewById(R.id.iv_photo2);
		iv_photo3 = (MyImageView) findViewById(R.id.iv_photo3);
		yjdh = (TextView) findViewById(R.id.yjdh);
		yjbh = (TextView) findViewById(R.id.yjbh);
		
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
	public void analysisFirstPageResponse(String response) { // 返回结果处理
		try {
			// getJSONObject throws when "list" is missing or is not an object; the catch then
			// leaves every view unfilled.
			JSONObject json = new JSONObject(response).getJSONObject("list");
			Log.e("厂房出租", json.toString());
			rentName.setText(json.optString("thrTitile"));
			//浏览数
			if(StringUtil.emptyToNull(json.optString("viewCount"))==null){
				tv_viewCount.setText("已有0人浏览");
			}else {
				tv_viewCount.setText("已有"+json.optString("viewCount")+"人浏览");
			}
			
			rentType.setText("类型:(" + json.optString("typeName") + ")");
			rentPrice.setText(json.optString("thrPrice") + "/元/M/天");
			rentTime.setText("发布时间:" + json.optString("thrAddDate"));
			rentAddress.setText(json.optString("thrAddress"));
			rentDescrip.setText(json.optString("desp"));
			yjdh.setText("客户姓名:"+json.optString("thr_conctact_person"));
			phoneNum = json.optString("thr_contact_phone");
			if(StringUtil.isNotEmpty(json.optString("thr_photo"))){
				String[]  photos = StringUtil.splitImageUrls(json.optString("thr_photo"));
				// The photo's index picks its view: items 0, 1 and 2 go to iv_photo1 to iv_photo3,
				// and any further items are ignored; with fewer than three, the remaining views
				// stay unloaded.
				for (int i = 0; photos!=null&&i < photos.length; i++) {
					Log.e("photo",photos[i]);
					if(i==0){
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo1);
					}
						
					if(i==1)
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo2);
					if(i==2)
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo3);
				}
			} 
			// Runs after yjdh was given the contact name above, and receives the same phone and
			// name fields.
			StringUtil.setPhoneInfo2(yjdh, json.optString("thr_contact_phone"), json.optString("thr_conctact_person"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message is treated as the detail reply, whatever its what code.
			analysisFirstPageResponse(msg.getData().getString("response"));

		}
	};

	/**
	 * 网络请求
	 */
	public void getDateAtStart() {
		// Requires the intent to carry extras; id and type are sent to the server as they are.
		id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("id", id);
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpDetail"),
				params, handler, 1);

	}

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
		// A missing tmId counts as not logged in, and nothing is dialled.
		if(XiaoMianAoApplication.getStringValueByName("tmId")==null){
			ToastUtil.showShort(this, "请登录");
		}
		else {
			//点击打电话
			String phone_number = phoneNum == null ? null : phoneNum.trim();
			// Rejects a missing or blank number, and any value that is a suffix of "null", such as
			// the literal text "null".
			if(phone_number==null||phone_number.equals("")||"null".endsWith(phone_number)){
				ToastUtil.showShort(this, "信息不全无法拨号");
				return;
			}
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone_number));
			startActivity(intent);
		}
	}

}
