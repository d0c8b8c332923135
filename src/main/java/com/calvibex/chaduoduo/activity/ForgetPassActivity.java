/*
 * Runs the first step of password recovery: it checks a phone number, has a verification code sent
 * to it, and passes both to ResetPassActivity. The requests chain through one handler. sendVode
 * posts checkPhone with tag 3, analysisPhoneNum then posts sentVocode with tag 1, and
 * analysisResponse starts a CallBackThread whose what-12 messages drive the countdown label on the
 * send button. vodePhone is set only after a successful send and ties the later "next" step to the
 * number that received the code. An "ExitApp" broadcast closes the screen.
 */
package com.calvibex.chaduoduo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.CallBackThread;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private TextView setVode;
	private EditText vode;
	private EditText phone;
	private Button bt_next;
	
	private String phoneNum;
	private String vodePhone = null;// 已发送验证码的手机号，验证码由服务器校验
	/**
	 * Registered in onResume and unregistered in onDestroy; any "ExitApp" broadcast finishes the
	 * activity regardless of its extras.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// 必须要重载的方法，用来监听是否有广播发送
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 结果
				analysisResponse(msg);
				break;
			// Countdown tick: the bundle's type, num and mess go to changevodeBtn, which does not
			// use mess.
			case 12:
				Bundle myBundle = msg.getData();
				int type = myBundle.getInt("type");
				int num = myBundle.getInt("num");
				String mess = myBundle.getString("mess");
				changevodeBtn(type, num, mess);
				break;
			case 3:
				analysisPhoneNum(msg);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public int getLayout() {
		return R.layout.activity_forget_pass;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		bt_next = (Button) findViewById(R.id.bt_next);
		setVode = (TextView) findViewById(R.id.setVode);
		vode = (EditText) findViewById(R.id.vode);
		phone = (EditText) findViewById(R.id.phone);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		bt_next.setOnClickListener(this);
		setVode.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}

    private void analysisResponse(Message response) {
        try {
            JSONObject json = new JSONObject(response.getData().getString("response"));
            if (json.getInt("code") == 100) {

                // The thread is given this activity's handler, so its messages come back through
                // case 12.
                CallBackThread myThread = new CallBackThread();
                myThread.handler = handler;
                myThread.start();
                // Copied from phoneNum, the number sendVode validated, and only after the server
                // confirms the send.
                vodePhone = phoneNum;
 
            }else {
            	//获取验证码失败
            	setVode.setBackgroundDrawable(getResources().getDrawable(R.drawable.yzm_select));
            	// Failure re-enables the send button so the user can request again.
            	setVode.setClickable(true);
            	ToastUtil.showShort(this, "验证码获取失败，请重新申请");
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	// 解析手机号码结果
	protected void analysisPhoneNum(Message response) {
		try {
			JSONObject json = new JSONObject(response.getData().getString(
					"response"));
			// Only code 100 goes on to request the code, with type 2. Code 102 and every other
			// code re-enable the button, each with its own toast.
			if (json.optInt("code") == 100) {
				// 再发送手机验证码
				new AsyncHttpClientUtil();
				RequestParams rp = new RequestParams();
				rp.put("key", URLConfig.KEY);
				rp.put("code", URLConfig.CODE);
				rp.put("phone", phoneNum);
				rp.put("type", String.valueOf(2));
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("sentVocode"), rp, handler, 1);
			} else if (json.optInt("code") == 102) {
				setVode.setClickable(true);
				setVode.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.yzm_select));
				ToastUtil.showShort(this,
						"该手机号未被注册");
			} else {
				setVode.setClickable(true);
				setVode.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.yzm_select));
				ToastUtil.showShort(this, "请重新获取验证码");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.setVode:
			sendVode();
			break;
		case R.id.bt_next:
			go_next();
			break;
		default:
			break;
		}
	}
	private void go_next() {
		String strVode = vode.getText().toString().trim();
		String strPhone = phone.getText().toString().trim();
		// Checks stop at the first failure. The trimmed phone must equal vodePhone exactly, so
		// editing the number after a code was sent forces a new request. The code itself is not
		// checked here; it travels with the phone to ResetPassActivity.
		if (StringUtil.isEmpty(strVode)) {
			ToastUtil.showShort(this, "请输入验证码");
		}else if (StringUtil.isEmpty(strPhone)) {
			ToastUtil.showShort(this, "请输入手机号码");
		}else  if (vodePhone==null) {
			ToastUtil.showShort(this, "请获取验证码");
		} else if (!strPhone.equals(vodePhone)) {
			ToastUtil.showShort(this, "请输入获取验证码的手机号码");
		} else if (!StringUtil.isMobileNO(strPhone)) {
			ToastUtil.showShort(this, "请输入正确手机号码");
		} else {
			// 携带参数验证，效验通过后，跳转重置密码界面
			Intent intent = new Intent(this, ResetPassActivity.class);
			Bundle bundl = new Bundle();
			bundl.putString("vode", strVode);
			bundl.putString("phone", strPhone);
			intent.putExtras(bundl);
			startActivity(intent);
		}
	}
	/**
	 * 发送验证码
	 */
	public void sendVode() {
		// 获取手机号码
		phoneNum = phone.getText().toString().trim();
		// 判断
		if (StringUtil.isEmpty(phoneNum)) {
			ToastUtil.showShort(this, "请输入手机号码");
		} else if (!StringUtil.isMobileNO(phoneNum)) {
			ToastUtil.showShort(this, "请输入正确手机号码");
		} else {

			// Disabled before the lookup so repeated taps cannot start parallel requests; the
			// failure branches of both replies turn it back on.
			setVode.setClickable(false);
			setVode.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.yzm_select_clicked));
			// 根据手机号查询用户表
			new AsyncHttpClientUtil();
			RequestParams rp = new RequestParams();
			rp.put("key", URLConfig.KEY);
			rp.put("code", URLConfig.CODE);
			rp.put("phone", phoneNum);
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("checkPhone"), rp, handler, 3);
		}
	}

	public void changevodeBtn(int type, int num, String text) {
		// Type 1 is a tick: with num 10 the label reads "49s后重新获取". Type 0 changes nothing, and
		// any other type restores the clickable button and its resend label.
		if (type == 1) {
			setVode.setText((59 - num) + "s后重新获取");
		} else if (type != 0) {
			setVode.setClickable(true);
			setVode.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.yzm_select));
			setVode.setText("重新发送验证码");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}
