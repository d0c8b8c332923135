/*
 * Fetches a QR code picture from the server when the screen opens and shows it in iv_ewm. initData
 * posts the request through AsyncHttpClientUtil and hands it myHandler. The handler passes every
 * message to analysisResponse, whatever its what value, and that method parses the JSON string
 * stored under "response" in the message data.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class EWMActivity extends BaseActivity implements View.OnClickListener{
	private ImageView iv_ewm,go_back;
	/**
	 * Created as a field initializer on the thread that builds the activity, so handleMessage runs
	 * there and analysisResponse can update views directly.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			analysisResponse(msg);//解析返回数据
		}
	};
	@Override
	public int getLayout() {
		return R.layout.activity_ewm;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		iv_ewm = (ImageView)findViewById(R.id.iv_ewm);
		
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getEWM();
	}
	/**
	 * 获取二维码图片
	 */
	private void getEWM() {
		RequestParams rp = new RequestParams();
		rp.put("key", URLConfig.KEY);
		rp.put("code", URLConfig.CODE);
		rp.put("clientType", String.valueOf(1));
		AsyncHttpClientUtil.postJson(
				URLConfig.getTransPath("getEWM"), rp, myHandler, 1);
	}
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
	/**
	 * 解析json数据
	 * @param msg
	 */
	protected void analysisResponse(Message msg) {
		try {
            JSONObject json = new JSONObject(msg.getData().getString(
                    "response"));
            // A missing or non-numeric code reads as 0 and gets the failure toast, since only 100
            // counts as success.
            final int code = json.optInt("code", 0);
            Log.e("结果"+code, json.toString());
            if (code == 100) {
            	JSONObject ewmJobj = json.optJSONObject("ewm");
            	// The picture path is passed through URLConfig.getImagePath before being loaded
            	// into iv_ewm.
            	String ewmPicture = ewmJobj.optString("tq_picture");
            	ImageLoadUtil.loadImageB(URLConfig.getImagePath(ewmPicture), iv_ewm);
            }else {
				ToastUtil.showShort(this, "网络请求失败，请重试");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
