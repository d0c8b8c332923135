/*
 * Shows the logged-in user's account balance and phone number, and opens the charge screen.
 * initData posts a getAccount request with the stored tmId. The reply comes back to myHandler as
 * message what 1, analysisResult parses its "account" object into member, and fill_in_UI writes
 * the balance and phone into the views. The charge button needs member to be set. When the charge
 * screen returns result "OK" for request 1, this screen closes too.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**个人账户*/
public class PersonAccountActivity extends BaseActivity implements View.OnClickListener {

	private TextView id_charge;
	private ImageView go_back;
	private EditText et_nickName;
	private TextView tv_account;
	private TextView tv_phoneNum;
	/**
	 * Account object from the last parsed reply; it stays null until a reply parses, and the
	 * charge click checks exactly that.
	 */
	private JSONObject member;
	private RelativeLayout rl_phone;
	@Override
	public int getLayout() {
		return R.layout.activity_person_account;
	}

	@Override
	public void initUI() {
		id_charge = (TextView) findViewById(R.id.tv_charge);
		go_back = (ImageView) findViewById(R.id.go_back);
		et_nickName = (EditText) findViewById(R.id.et_nickName);
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_phoneNum = (TextView) findViewById(R.id.tv_phoneNum);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		
	}

	@Override
	public void initAction() {
		id_charge.setOnClickListener(this);
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getAccountByTmId();
	}
	/**根据用户id获取账户账户doc
	 * 访问参数
	 * key public key
	 * code 随机数 public code
	 * tmId 用户Id
	 * */
	private void getAccountByTmId() {
		// A missing stored tmId counts as not logged in: a toast is shown and no request is sent,
		// so member stays null.
		if(XiaoMianAoApplication.getStringValueByName("tmId")==null){
			ToastUtil.showShort(this, "请登录");
			return;
		}
		RequestParams params= new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
		// The last argument becomes msg.what, so it has to match case 1 in myHandler.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getAccount"), params, myHandler, 1);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_charge://充值
			// Without the account (not logged in, or its reply not in) the charge screen is not opened.
			if(member==null){
				ToastUtil.showShort(this, "请登录");
				break;
			}
			Intent intent= new Intent(this,ChargeAccountActivity.class);
			// Passes the balance as text to the charge screen.
			intent.putExtra("account", member.optString("balance"));
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}
		
	}

	/**
	 * Created with no Looper argument while the activity is being constructed, so it runs on the
	 * main thread and can touch the views directly.
	 */
	private Handler myHandler= new Handler(){
		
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
	protected void analysisResult(Message response) {
		
		try {
			// If the text is not JSON or has no "account" object, the exception is printed and
			// member keeps its old value, so the views stay unchanged.
			JSONObject result=new JSONObject(response.getData().getString("response"));
			member=result.getJSONObject("account");
			fill_in_UI(member);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void fill_in_UI(JSONObject member) {
		tv_account.setText(member.optString("balance"));
		// optString never returns null. A JSON null comes back as the text "null", which hides the
		// phone row, while a missing key gives empty text and takes the first branch.
		if(member.optString("phone")!=null&& !"null".equals(member.optString("phone"))){
			tv_phoneNum.setText(member.optString("phone"));
		}else{
			
			rl_phone.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1){
			if (data!=null&&data.getExtras()!=null&&"OK" .equals(data.getExtras().getString("result"))) {
				finish();
			}
		}
	}
}
