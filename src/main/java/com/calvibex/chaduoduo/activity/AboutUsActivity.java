/*
 * Loads the about-us text from the server and shows it. initData posts URLConfig.KEY and CODE to
 * the getAboutUs path through AsyncHttpClientUtil, together with this handler and the value 1. The
 * handler takes the "response" string from the message bundle, and analysisResponse renders the
 * list object's ti_content as HTML in tv_aboutUs.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity
		implements View.OnClickListener {
	
	private ImageView go_back;
	private TextView tv_aboutUs;

	@Override
	public int getLayout() {
		return R.layout.activity_about_us;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		tv_aboutUs = (TextView) findViewById(R.id.tv_aboutUs);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		askForAoutInfo();
	}
	
	private void askForAoutInfo(){
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getAboutUs"), params, handler, 1);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs there; msg.what is never checked.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String response = bundle.getString("response");
			analysisResponse(response);
		}
	};
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		}
	}

	protected void analysisResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A reply without "list" (an error reply) throws the JSONException caught below.
			JSONObject jobject = jsonObject.getJSONObject("list");
			// optString gives an empty string when ti_content is absent, which leaves the text
			// view blank.
			tv_aboutUs.setText(Html.fromHtml(jobject.optString("ti_content")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
