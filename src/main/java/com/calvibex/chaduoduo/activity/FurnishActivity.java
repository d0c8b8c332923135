/*
 * Shows one detail record fetched by id and type from the "getHelpDetail" request, and lets a
 * logged-in user open the dialer with the record's contact phone. initData reads both values from
 * the launching intent's extras and posts the request. The handler passes every reply's "response"
 * string to analysisFirstPageResponse, which fills the text views, up to three photos and
 * phoneNum. do_yjbh reads phoneNum later, so it stays null until a reply has been parsed.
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

public class FurnishActivity extends BaseActivity implements View.OnClickListener{
	private TextView furnish_address,furnish_compName,furnish_time,furnish_name,yjdh,tv_desp;
	private MyImageView iv_photo1,iv_photo2,iv_photo3;
	private TextView yjbh;
	
	private ImageView go_back;
	private String id;
	private String type;
	private String phoneNum = null;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message goes to the parser, whatever its what value.
			analysisFirstPageResponse(msg.getData().getString("response"));
		}
	};
	@Override
	public int getLayout() {
		return R.layout.activity_jjpt_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		furnish_address = (TextView)findViewById(R.id.furnish_address);
		furnish_compName = (TextView)findViewById(R.id.furnish_compName);
		furnish_time = (TextView)findViewById(R.id.furnish_time);
		furnish_name = (TextView)findViewById(R.id.furnish_name);
		iv_photo1 = (MyImageView)findViewById(R.id.iv_photo1);
		iv_photo2 = (MyImageView)findViewById(R.id.iv_photo2);
		iv_photo3 = (MyImageView)findViewById(R.id.iv_photo3);
		yjbh = (TextView)findViewById(R.id.yjbh);
		yjdh = (TextView)findViewById(R.id.yjdh);
		tv_desp = (TextView)findViewById(R.id.tv_desp);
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
	 * 解析家居配套数据
	 * @param response
	 */
	public void analysisFirstPageResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// All fields live under "list"; if it is missing, getJSONObject throws and the catch
			// leaves every view unchanged.
			json = json.getJSONObject("list");
			Log.e("家居配套", json.toString());
			// optString gives an empty string for a missing key, so absent fields show blank text.
			furnish_address.setText(json.optString("thf_address"));//地址
			furnish_compName.setText(json.optString("thf_conpany_name"));//公司名
			furnish_time.setText(json.optString("add_date"));//提交日期
			furnish_name.setText(json.optString("thf_name"));
			tv_desp.setText(json.optString("thf_desp"));//描述
			yjdh.setText("客户姓名:"+json.optString("thf_conctact_person"));//联系人姓名
			phoneNum = json.optString("thf_contact_phone");//联系电话
			if(StringUtil.isNotEmpty(json.optString("thf_photo"))){
				// Photo paths fill iv_photo1 to iv_photo3 in order. Two paths fill only the first
				// two views, and any path past the third is logged but not shown.
				String[] photos = StringUtil.splitImageUrls(json.optString("thf_photo"));
				for(int i=0;photos!=null&&i<photos.length;i++){
					Log.e("photo", photos[i]);
					if(i==0){
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo1);
					}
					if(i==1){
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo2);
					}
					if(i==2){
						ImageLoadUtil.loadImageB(URLConfig.getImagePath(photos[i]), iv_photo3);
					}
				}
			}
			StringUtil.setPhoneInfo2(yjdh, json.optString("thf_contact_phone"),json.optString("thf_conctact_person"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	public void getDateAtStart() {
		// The launching intent must carry extras holding both "id" and "type"; they are kept in
		// fields and sent with the request.
		id = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		RequestParams rp = new RequestParams();
		rp.put("type", type);
		rp.put("id", id);
		rp.put("key", URLConfig.KEY);
		rp.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpDetail"), rp, handler, 1);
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
		default:
			break;
		}
	}

	/**
	 * 拨打电话
	 */
	private void do_yjbh() {
		// 判断是否登录，是否有电话号码
		if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
			ToastUtil.showShort(this, "请登录");
		} else {
			// phoneNum is still null when no reply has been parsed, and trimming drops stray
			// spaces before the checks.
			String phone_number = phoneNum == null ? null : phoneNum.trim();
			if(phone_number==null || phone_number.equals("") || "null".endsWith(phone_number)){
				ToastUtil.showShort(this, "信息不全无法拨号");
			}else {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:"+phone_number));
				startActivity(intent);
			}
		}
	}
}
