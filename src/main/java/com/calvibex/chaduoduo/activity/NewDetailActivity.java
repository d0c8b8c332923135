/*
 * Shows a message's time and text passed in the Intent extras, then posts its tId to the readNew
 * endpoint to mark it read; the reply reaches myHandler, which does nothing with it.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

/**
 * 消息详情
 */
public class NewDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;
	private TextView time, content;

	@Override
	public int getLayout() {
		return R.layout.activity_new_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		time = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getIntent().getExtras().getInt("tId");
		String tr_time = getIntent().getExtras().getString("time");
		String tr_content = getIntent().getExtras().getString("content");
		time.setText(tr_time);
		content.setText(tr_content);
		setReadState();
	}

	/**
	 * 设置已读状态
	 */
	private void setReadState() {
		RequestParams params = new RequestParams();
		params.put("code", URLConfig.CODE);
		params.put("key", URLConfig.KEY);
		// getInt gives 0 when the tId extra is absent, so "0" would be sent; the launching Intent
		// must carry extras, or getExtras() returns null.
		params.put("tId", String.valueOf(getIntent().getExtras().getInt("tId")));
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("readNew"), params, myHandler, 1);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;

		default:
			break;
		}
	}
}
