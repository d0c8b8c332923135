/*
 * Screen with a back button and a plain list view; initData only reads the stored tmId.
 * askForExamineFail posts a myPublist request with type "3" and reply code 3 when tmId is set, and
 * otherwise shows a login prompt.
 */
package com.calvibex.chaduoduo.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

/*
 * 列表（未审核，未通过，已通过）
 * */
public class MyCompanyPublishActivity  extends BaseActivity implements View.OnClickListener{
	
	public ImageView go_back;
	public ListView lv_mylist;
	/**
	 * Null when nothing is stored under "tmId", which askForExamineFail checks before building a
	 * request.
	 */
	public String tmId;
	
	@Override
	public int getLayout() {
		return R.layout.activity_mycompany_publish;
	}

	@Override
	public void initUI() {
		lv_mylist	= (ListView) findViewById(R.id.lv_mylist);
		go_back		= (ImageView) findViewById(R.id.go_back);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
	}
																				
	//请求结果暂不处理
	public Handler handler = new Handler(){
		

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				
				break;
			case 2:
				
				break;
			case 3:
				
				
				break;
			default:
				break;
			}
		}
	};
	
	//审核未通过
	protected void askForExamineFail() {
		if(tmId==null){
			ToastUtil.showShort(this, "请登录");
		}else{
			RequestParams params = new RequestParams();
			//参数key
			params.put("key", URLConfig.KEY);
			//参数code
			params.put("code", URLConfig.CODE);
			//参数tmid
			params.put("tmId", tmId);
			//参数type
			params.put("type", "3");
			//发送请求

			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("myPublist"), params, handler, 3);
			
		}
		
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
}
