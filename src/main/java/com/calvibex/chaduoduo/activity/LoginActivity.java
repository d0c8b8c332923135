/*
 * Checks the typed phone number and password, posts them to the login action, and on code 100
 * stores the returned member fields in the app's shared preferences. It then registers the member
 * id with XG push and closes. The login button is unclickable while a request is out.
 * analysisLogin, which handles handler message 1, makes it clickable again whatever the outcome.
 * Any other code toasts the server's message, including the code -1 network-failure reply that
 * AsyncHttpClientUtil substitutes.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText tv_phone;
    private EditText et_pass;
    private Button bt_login;
    private TextView register;
    private TextView tv_forgetPass;

    @Override
    public int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void initUI() {
        tv_phone = (EditText) findViewById(R.id.tv_phone);
        et_pass = (EditText) findViewById(R.id.et_pass);
        bt_login = (Button) findViewById(R.id.bt_login);
        register = (TextView) findViewById(R.id.register);
        tv_forgetPass = (TextView) findViewById(R.id.tv_forgetPass);
    }

    @Override
    public void initAction() {
        bt_login.setOnClickListener(this);
        register.setOnClickListener(this);
        tv_forgetPass.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    /**
     * Clicks on any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                doLogin();
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forgetPass:
                startActivity(new Intent(this, ForgetPassActivity.class));
                break;
        }
    }

    /**
     * 手机号和密码到服务器登录
     */
    private void doLogin() {
        String phoneNum = tv_phone.getText().toString().trim();
        String passNum = et_pass.getText().toString().trim();
        // Checks run in order: empty phone, badly formed phone, empty password. The first one that
        // fails shows its toast and nothing is sent.
        if (StringUtil.isEmpty(phoneNum)) {
            ToastUtil.showShort(this, "请输入手机号码");
        } else if (!StringUtil.isMobileNO(phoneNum)) {
            ToastUtil.showShort(this, "请输入正确手机号码");
        } else if (StringUtil.isEmpty(passNum)) {
            ToastUtil.showShort(this, "请输入密码");
        } else {
            // Blocks a second request while one is pending. Only analysisLogin re-enables the
            // button.
            bt_login.setClickable(false);
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            params.put("phone", phoneNum);
            params.put("password", passNum);
            AsyncHttpClientUtil.postJson(URLConfig.getTransPath("login"), params, handler, 1);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                analysisLogin(msg);
            }
        }
    };

    /**
     * 解析登录结果，保存会员信息
     */
    private void analysisLogin(Message msg) {
        // Re-enabled before parsing, so a malformed reply that throws JSONException does not leave
        // the button dead.
        bt_login.setClickable(true);
        try {
            JSONObject json = new JSONObject(msg.getData().getString("response"));
            // optInt gives 0 when "code" is missing, so such a reply is treated as a failure and
            // its message is shown.
            if (json.optInt("code") == 100) {
                JSONObject member = json.getJSONObject("member");
                // FindResultListAdapter reads this "tmId" to tell whether someone is logged in and
                // which postings are collected.
                XiaoMianAoApplication.setStringValue("tmId", member.optString("tmId"));
                XiaoMianAoApplication.setStringValue("tmImage", member.optString("tmImage"));
                // setStringValue removes the key rather than storing a null when emptyToNull
                // returns null.
                XiaoMianAoApplication.setStringValue("tmName", StringUtil.emptyToNull(member.optString("tmTurename")));
                XiaoMianAoApplication.setStringValue("complete", member.optString("tm_complete"));
                // The member id is also the push account, so pushes are addressed per member.
                XGPushManager.registerPush(getApplicationContext(), member.optString("tmId"));
                ToastUtil.showShort(this, "登录成功");
                finish();
            } else {
                ToastUtil.showShort(this, json.optString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
