/*
 * Registration screen: sendVode checks the phone number with the server and, if the number is
 * accepted, asks for a verification code. doRegister then posts phone, code and password. Every
 * reply comes back through the shared handler, keyed by msg.what: 3 for checkPhone, 1 for
 * sentVocode, 2 for register, and 12 for countdown updates. The flow must run in order, because
 * doRegister refuses to post until analysisResponse has recorded which number the code was sent
 * to. The setVode button is disabled while a request is in flight and is made clickable again on
 * each failure path or when the countdown ends.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView go_back;
    private TextView rg_tip;
    private TextView rg_login;
    private TextView setVode;
    private EditText phone;
    private EditText pass;
    private EditText vode;
    private Button registerBtn;
    private String vodePhone = null;//已发送验证码的手机号，验证码由服务器校验
    /**
     * Holds the number last read by sendVode or doRegister; analysisResponse copies it into
     * vodePhone once a code has been sent.
     */
    private String phoneNum;
    private String passNum;
    @Override
    public int getLayout() {
        return R.layout.activity_register;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        rg_tip = (TextView) findViewById(R.id.rg_tip);
        rg_login = (TextView) findViewById(R.id.rg_login);
        setVode = (TextView) findViewById(R.id.setVode);
        vode = (EditText) findViewById(R.id.vode);
        phone = (EditText) findViewById(R.id.phone);
        pass = (EditText) findViewById(R.id.pass);
        registerBtn = (Button) findViewById(R.id.register_btn);

    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
        setVode.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        rg_login.setOnClickListener(this);
        rg_tip.setOnClickListener(this);
    }

    @Override
    public void initData() {
        SpannableStringBuilder style = new SpannableStringBuilder("注册账号就视为已阅读并同意小棉袄用户协议");
        SpannableStringBuilder register = new SpannableStringBuilder("已有账号，立即登陆");
        // The agreement sentence has 20 characters, so the range 13 to 20 colours the last seven,
        // the agreement name, green.
        style.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.title_green)), 13, 20,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Underlines the same seven-character range so the name looks like a link; tapping rg_tip
        // opens UserAgreementActivity.
        style.setSpan(new UnderlineSpan(), 13, 20,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // "已有账号，立即登陆" has 9 characters, so the range 5 to 9 colours only the last four, the login
        // prompt.
        register.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.title_green)), 5, 9,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        rg_tip.setText(style);
        rg_login.setText(register);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.setVode:
                sendVode();
                break;
            case R.id.rg_tip:
                intent = new Intent(RegisterActivity.this, UserAgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.register_btn:
                doRegister();
                break;
            case R.id.rg_login:
                finish();
                break;
        }
    }

    /**
     * 验证验证码，到服务器进行注册
     */
    private void doRegister() {
        // Checks run in a fixed order and only the first failure is shown, so an empty code is
        // reported before a bad phone number.
        phoneNum = phone.getText().toString().trim();
        passNum = pass.getText().toString().trim();
        String vodeInput = vode.getText().toString().trim();
        if (StringUtil.isEmpty(vodeInput)) {
            ToastUtil.showShort(this, "请输入验证码");
        } else if (passNum.contains(" ")) {
            ToastUtil.showShort(this, "密码不能包含空格");
        } else if (StringUtil.isEmpty(phoneNum)) {
            ToastUtil.showShort(this, "请输入手机号码");
        } else if (!StringUtil.isMobileNO(phoneNum)) {
            ToastUtil.showShort(this, "请输入正确手机号码");
        } else if (StringUtil.isEmpty(passNum)) {
            ToastUtil.showShort(this, "请输入密码");
        } else if (vodePhone == null) {
            ToastUtil.showShort(this, "请获取验证码");
        } else if (!phoneNum.equals(vodePhone)) {
            ToastUtil.showShort(this, "请输入获取验证码的手机号码");
        } else {
            AsyncHttpClientUtil client = new AsyncHttpClientUtil();
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            params.put("phone", phoneNum);//手机号码
            params.put("vcode", vodeInput);//验证码
            params.put("password", passNum);
            // The register reply comes back as what 2 and is handled by analysisResult.
            client.postJson(URLConfig.getTransPath("register"), params, handler, 2);
        }
    }

    /**
     * 点击获取验证码后给服务器发送指令,验证手机号是否已是会员
     */
    public void sendVode() {
        phoneNum = phone.getText().toString().trim();
        if (StringUtil.isEmpty(phoneNum)) {
            ToastUtil.showShort(this, "请输入手机号码");
        } else if (!StringUtil.isMobileNO(phoneNum)) {
            ToastUtil.showShort(this, "请输入正确手机号码");
        } else {
            // Blocks repeat taps until the server answers; analysisCheckPhone or analysisResponse
            // re-enables it on failure, otherwise the countdown does.
            setVode.setClickable(false);
            AsyncHttpClientUtil client = new AsyncHttpClientUtil();
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            params.put("phone", phoneNum);
            client.postJson(URLConfig.getTransPath("checkPhone"), params, handler, 3);
        }
    }


    /**
     * 改变发送指令的按钮状态
     */
    public void changevodeBtn(int type, int num, String text) {

        // Type 1 shows the remaining seconds, for example num 10 gives "49s后重新获取".
        if (type == 1) {
            setVode.setText((59 - num) + "s后重新获取");
        } else if (type == 0) {

        } else {
            setVode.setClickable(true);
            setVode.setText("重新发送验证码");
        }

    }
    /**
     * The handler is created on the thread that builds the activity, so replies are handled there
     * and can update views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    analysisResponse(msg);
                    break;
                case 2:
                    analysisResult(msg);
                    break;
                case 3:
                    analysisCheckPhone(msg);
                    break;
                // Countdown ticks arrive as what 12, with type, num and mess in the message
                // bundle.
                case 12:
                    Bundle data = msg.getData();
                    int type = data.getInt("type");
                    int num = data.getInt("num");
                    String mess = data.getString("mess");
                    changevodeBtn(type, num, mess);
                    break;
            }
        }

    };
    /**
     * 解析注册反馈结果
     * @param response
     */
    private void analysisResult(Message response){
        String result = response.getData().getString("response");
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            // Code 100 means the account was created, and the screen closes; any other code shows
            // the server's message.
            if (code == 100) {
                ToastUtil.showShort(RegisterActivity.this, "注册成功！！");
                finish();
            } else {
                ToastUtil.showShort(RegisterActivity.this, obj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 检查手机号的返回值
     */
    protected void analysisCheckPhone(Message response) {
        String result = response.getData().getString("response");
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            // Code 100 here shows the server's message and requests no code, leaving the button
            // clickable so the user can try again.
            if (code == 100) {
                setVode.setClickable(true);
                ToastUtil.showShort(RegisterActivity.this, json.optString("message"));
            } else if (code == 102) {
                //获取验证码
                String phoneNum = phone.getText().toString().trim();
                // A local phoneNum, read again from the field, shadows the field here;
                // analysisResponse later stores the field value captured by sendVode.
                AsyncHttpClientUtil client = new AsyncHttpClientUtil();
                RequestParams params = new RequestParams();
                params.put("key", URLConfig.KEY);
                params.put("code", URLConfig.CODE);
                params.put("phone", phoneNum);
                params.put("type", String.valueOf(1));
                // The send-code reply comes back as what 1 and is handled by analysisResponse.
                client.postJson(URLConfig.getTransPath("sentVocode"), params, handler, 1);
            } else {
                setVode.setClickable(true);
                // The server message is shown followed by the raw code, for example a message then
                // 105.
                ToastUtil.showShort(RegisterActivity.this, json.optString("message") + json.optString("code"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析服务器返回的消息,更改发送验证码按钮状态
     *
     * @param response
     */
    private void analysisResponse(Message response) {
        String result = response.getData().getString("response");
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            // Only after the server confirms the code was sent does the countdown start and
            // vodePhone get set.
            if (code == 100) {
                CallBackThread myThread = new CallBackThread();
                // The thread gets this activity's handler, the one that passes what 12 messages to
                // changevodeBtn.
                myThread.handler = handler;
                myThread.start();
                vodePhone = phoneNum;
            } else {
                // A failed send re-enables the button at once so the user can retry without
                // waiting.
                setVode.setClickable(true);
                ToastUtil.showShort(RegisterActivity.this, json.optString("message"));
            }
        } catch (JSONException e) {
            // Unparseable replies are only printed; the button keeps whatever clickable state it
            // had.
            e.printStackTrace();
        }
    }

}
