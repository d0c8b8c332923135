/*
 * Sets a new password: resetPass validates the two entries and posts them, together with the phone
 * and verification code passed in the launching Intent's extras, to the restPass endpoint. The
 * reply returns to the handler as what 1 and is parsed by anasyslyResponse. On success the screen
 * sends an ExitApp broadcast and closes.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassActivity extends BaseActivity implements View.OnClickListener {

    private ImageView go_back;
    private EditText et_newPass;
    private EditText et_newPassAgain;
    private Button bt_changePass;

    @Override
    public int getLayout() {
        return R.layout.activity_rest_pass;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        et_newPass = (EditText) findViewById(R.id.et_newPass);
        et_newPassAgain = (EditText) findViewById(R.id.et_newPassAgain);
        bt_changePass = (Button) findViewById(R.id.bt_changePass);
    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
        bt_changePass.setOnClickListener(this);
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
            case R.id.bt_changePass:
                resetPass();
                break;
        }
    }

    /**
     * 获取数据，与服务其连接，修改密码
     */
    private void resetPass() {
        // Both entries are trimmed, so leading and trailing spaces are dropped and only inner
        // spaces are rejected below.
        String new_passAgain = et_newPassAgain.getText().toString().trim();
        String new_pass = et_newPass.getText().toString().trim();
        if (StringUtil.isEmpty(new_pass)) {
            ToastUtil.showShort(this, "请输入新密码");
        } else if (new_pass.contains(" ")) {
            ToastUtil.showShort(this, "密码不能包含空格");
        }else if (StringUtil.isEmpty(new_passAgain)) {
            ToastUtil.showShort(this, "请再次输入新密码");
        } else if (!new_pass.equals(new_passAgain)) {
            ToastUtil.showShort(this, "两次密码输入不一致");
        } else {
            // Disabled so the request cannot be sent twice; anasyslyResponse re-enables it first
            // thing, whatever the reply.
            bt_changePass.setClickable(false);
            AsyncHttpClientUtil client = new AsyncHttpClientUtil();
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            // The launching Intent must carry extras with "phone" and "vode"; without any extras
            // getExtras() returns null and this line throws.
            params.put("account", getIntent().getExtras().getString("phone"));
            params.put("vcode", getIntent().getExtras().getString("vode"));
            params.put("password", new_pass);
            client.postJson(URLConfig.getTransPath("restPass"), params, handler, 1);
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    anasyslyResponse(msg);
                    break;
            }

        }
    };

    /**
     * 解析服务器返回的消息
     * @param response
     */
    protected void anasyslyResponse(Message response) {
        // Re-enabled before parsing, so the button works again even if the reply is not valid
        // JSON.
        bt_changePass.setClickable(true);
        String result = response.getData().getString("response");
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            if (code == 100) {
                Intent intent = new Intent();
                // On success an ExitApp broadcast is sent before the toast and finish.
                intent.setAction("ExitApp");
                sendBroadcast(intent);//退出程序
                ToastUtil.showShort(ResetPassActivity.this, "密码修改成功");
                finish();
            } else {
                ToastUtil.showShort(ResetPassActivity.this, json.optString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
