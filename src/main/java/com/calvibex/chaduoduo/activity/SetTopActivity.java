/*
 * Lets a member pin an item to the top using the top days they have left. The screen opens with
 * the extras tid, type and title, and every onResume fetches the remaining days (reply code 1)
 * into lastTops, so coming back from BuyTopDaysActivity refreshes the number. The charge button
 * compares the requested days with lastTops. A larger request opens a popup offering to buy more
 * days; otherwise addTopDays is posted (reply code 2). A reply with code 100 sets a result and
 * closes the screen.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowTip;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTopActivity extends BaseActivity implements View.OnClickListener {

	private ImageView go_back;
	private TextView tv_title, tv_lastTops;
	private String tid, type, title, tmId;

	private TextView et_topDays, tv_charge;
	private PopupWindow popupWindow_tip;

	private View view;
	/**
	 * Stays -1 until the first getTopInfo reply is parsed, so until then any request of 0 or more
	 * days opens the charge popup.
	 */
	private int lastTops=-1;
	private TextView tv_go_charge;
	private TextView tv_giveup;

	@Override
	public int getLayout() {
		return R.layout.activity_set_top;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_lastTops = (TextView) findViewById(R.id.tv_lastTops);
		et_topDays = (TextView) findViewById(R.id.et_topDays);
		tv_charge = (TextView) findViewById(R.id.tv_charge);
		view = findViewById(R.id.view);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		tv_charge.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// A missing "type" extra leaves type null, which later selects type 1 in do_charge and the
		// result "OK".
		Bundle bundle = getIntent().getExtras();
		tid = bundle.getString("tid");
		type = bundle.getString("type");
		title = bundle.getString("title");
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");

		initView();

		View v_tip = LayoutInflater.from(this).inflate(
				R.layout.layout_charge_top_day, null);
		popupWindow_tip = new PopupWindowTip(this, v_tip,
				this);

		tv_go_charge = (TextView) v_tip.findViewById(R.id.tv_go_charge);
		tv_giveup = (TextView) v_tip.findViewById(R.id.tv_giveup);
		
		tv_go_charge.setOnClickListener(this);
		tv_giveup.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running the query on every resume, not only in initData, refreshes lastTops after the
		// user returns from buying days.
		getResetTopInfo();
	}

	private void initView() {
		tv_title.setText(title);
	}

	/**
	 * 获取置顶信息
	 */
	private void getResetTopInfo() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tmId", tmId);

		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getTopInfo"), params,
				handler, 1);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				analysisTopInfo(msg.getData());
				break;
			case 2:
				analysisSetTopInfo(msg.getData());
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_charge:
			do_charge();
			break;
		case R.id.tv_go_charge:
			Intent intent = new Intent(this,BuyTopDaysActivity.class);
			startActivity(intent);
			popupWindow_tip.dismiss();
			break;
		case R.id.tv_giveup:
			popupWindow_tip.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * 使用剩余置顶天数置顶本条信息
	 */
	private void do_charge() {
		try {
			// Text that is not a number throws NumberFormatException, which the catch below turns
			// into the "输入错误" toast. With lastTops at 5, a request of 3 is sent and a request of 6
			// opens the charge popup.
			int tops = Integer.parseInt(et_topDays.getText().toString());
			
			if(tops>lastTops){
				showChargePopu();
			}else{
				int type1 = 0, type2 = 0;
				// With no type extra, type is 1 and selectType is 0. Otherwise type is 2 and
				// selectType comes from the type string; an unrecognised string leaves it at 0.
				if (type == null) {
					type2 = 1;

				} else {
					type2 = 2;
					if ("estj".equals(type)) {
						type1 = 3;
					} else if ("lsg".equals(type)) {
						type1 = 1;
					} else if ("cfcz".equals(type)) {
						type1 = 4;
					} else if ("jjpt".equals(type)) {
						type1 = 5;
					} else if ("shxx".equals(type)) {
						type1 = 2;
					}
	
				}
				// Blocks repeated taps while the request is pending. analysisSetTopInfo makes the
				// button clickable again, but only when the reply parses as JSON.
				tv_charge.setClickable(false);
				RequestParams params = new RequestParams();
				params.put("key", URLConfig.KEY);
				params.put("code", URLConfig.CODE);
				params.put("tmId", tmId);// 会员id
				params.put("type", String.valueOf(type2));
				params.put("selectType", String.valueOf(type1));
				params.put("id", tid);// 本条信息的id
				params.put("days", String.valueOf(tops));// 天数
				Log.e("参数", params.toString());
				AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addTopDays"),
						params, handler, 2);
			}
		} catch (Exception e) {
			ToastUtil.showShort(this, "输入错误");
		}
	}

	private void showChargePopu() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);
		
		popupWindow_tip.showAtLocation(view, Gravity.CENTER,
				0, 0);
	}

	protected void analysisTopInfo(Bundle bundle) {

		try {
			JSONObject result = new JSONObject(bundle.getString("response"));
			// A reply without "top" (an error reply) throws the JSONException caught below, and
			// lastTops stays as it was.
			JSONObject top = result.getJSONObject("top");
			// A reply without "top" (an error reply) throws the JSONException caught below, and
			// lastTops keeps its earlier value.
			tv_lastTops.setText(top.optInt("topDays") + "天");
			lastTops = top.optInt("topDays");
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	protected void analysisSetTopInfo(Bundle bundle) {
		try {
			JSONObject result = new JSONObject(bundle.getString("response"));
			tv_charge.setClickable(true);
			ToastUtil.showShort(this, result.optString("message"));
			// The message is shown for every parsed reply, but only code 100 sets a result and
			// finishes. The result is "OK" when no type was given and "OKT" otherwise.
			if (result.optInt("code") == 100) {
				Intent intent = new Intent();
				if (type == null) {
					intent.putExtra("result", "OK");
					setResult(RESULT_OK, intent);
				}else{
					intent.putExtra("result", "OKT");
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
