/*
 * Lets a logged-in user send feedback text, with an optional phone and email, to the server. A
 * click on submit runs feedBack, which validates the input and posts the "feedBack" request. The
 * handler routes what 1 back to analysisResult, which parses the JSON reply and then either closes
 * the screen or shows the server's message. The submit button is unclickable from the post until
 * the reply, so a second tap cannot send a duplicate.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private EditText et_content,et_email,et_phone;
	private Button bt_submit;
	/**
	 * Only what 1, the tag feedBack passes to postJson, is handled; any other message is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisResult(msg);
				break;

			default:
				break;
			}
		}
	};
	@Override
	public int getLayout() {
		return R.layout.activity_feed_back;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		et_content = (EditText) findViewById(R.id.et_content);
		et_email = (EditText) findViewById(R.id.et_email);
		et_phone = (EditText) findViewById(R.id.et_phone);
		bt_submit = (Button) findViewById(R.id.bt_submit);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.bt_submit:
			feedBack();
			break;
		default:
			break;
		}
	}
	/**
	 * 提交反馈
	 */
	private void feedBack() {
		// Only the content is trimmed; phone and email are sent exactly as typed.
		String contentText = et_content.getText().toString().trim();
		String phone = et_phone.getText().toString();
		String email = et_email.getText().toString();
		// 获取必需参数
		if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
			ToastUtil.showShort(this, "请先登录");
		} else if (StringUtil.isEmpty(contentText)) {
			ToastUtil.showShort(this, "请输入您要反馈的信息");
		}else if(!StringUtil.isEmpty(phone)&&!StringUtil.isMobileNO(phone)){
			ToastUtil.showShort(this, "手机格式有误");
		}else {
			bt_submit.setClickable(false);
			// 请求参数
			RequestParams rp = new RequestParams();
			rp.put("key", URLConfig.KEY);
			rp.put("code", URLConfig.CODE);
			rp.put("tfContent", contentText);
			rp.put("tfPhone", phone);
			rp.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
			rp.put("tfEmail", email);
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("feedBack"), rp, handler, 1);
		}
	}
	
	private void analysisResult(Message response) {
		// Re-enabled before parsing so the button works again even when the reply fails to parse
		// or reports failure.
		bt_submit.setClickable(true);
        try {
            JSONObject json = new JSONObject(response.getData().getString("response"));
            int code = json.optInt("code");
            if(code==100){
                ToastUtil.showShort(this, "提交成功");
                finish();
			}else {
				// For any code other than 100 the server's own "message" text is shown and the
				// screen stays open.
				ToastUtil.showShort(this, json.optString("message"));
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
