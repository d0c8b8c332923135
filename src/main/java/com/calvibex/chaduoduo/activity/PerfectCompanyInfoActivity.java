/*
 * Shows a member's company hub. Each time the screen resumes, it fetches member and company
 * details and fills in the remaining days, message count and top days. The reply reaches
 * analysisResponse through the handler as what 1, which replaces companyObject and member and
 * copies company fields into application values. onClick then gates each entry on companyObject
 * and its tb_status. With no company record, the detail entry opens the create screen; otherwise
 * it opens the update screen with the company JSON.
 */
package com.calvibex.chaduoduo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class PerfectCompanyInfoActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout publishDetail;
	private RelativeLayout companyDetail;
	private RelativeLayout relativeTip;
	private Button lookResumer;
	/**
	 * Replaced on every memberDetail reply. It is null when the member has no company record, when
	 * no reply has arrived yet, or when no one is logged in.
	 */
	private JSONObject companyObject = null;
	private JSONObject member = null;
	private ImageView go_back;
	private Button bt_myPublish;
	private TextView lastDay;
	private TextView lastNews;
	private TextView zdDay;
	/**
	 * Days left from the last reply that carried a company. Publishing is refused while it is
	 * below 1, and a reply without a company leaves it unchanged.
	 */
	private int lastDays = 0;

	private Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case 1:
				analysisResponse(msg);
				break;
			}
		}
	};

	@Override
	public int getLayout() {
		return R.layout.activity_perfect_companyinfo;
	}

	@Override
	public void initUI() {
		this.go_back = (ImageView) this.findViewById(R.id.go_back);
		this.publishDetail = (RelativeLayout) this.findViewById(R.id.publishDetail);
		this.companyDetail = (RelativeLayout) this.findViewById(R.id.companyDetail);
		this.relativeTip = (RelativeLayout) this.findViewById(R.id.relativeTip);
		this.lookResumer = (Button) this.findViewById(R.id.lookResumer);
		this.bt_myPublish = (Button) this.findViewById(R.id.bt_myPublish);
		this.lastDay = (TextView) this.findViewById(R.id.lastDay);
		this.lastNews = (TextView) this.findViewById(R.id.lastNews);
		this.zdDay = (TextView) this.findViewById(R.id.zdDay);
	}

	@Override
	public void initAction() {
		this.go_back.setOnClickListener(this);
		this.companyDetail.setOnClickListener(this);
		this.publishDetail.setOnClickListener(this);
		this.lookResumer.setOnClickListener(this);
		this.bt_myPublish.setOnClickListener(this);
	}

	@Override
	public void initData() {
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		// When no one is logged in, no request is sent and companyObject stays null. The
		// status-gated buttons then answer only with their toasts.
		if (tmId == null) {
			ToastUtil.showShort(this, "请先登录");
			return;
		} else {
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tmId", tmId);
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("memberDetail"), params, myhandler, 1);
		}
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.go_back:
			this.finish();
			break;
		case R.id.companyDetail:
			Intent intent;
			if (companyObject == null) {
				intent = new Intent(PerfectCompanyInfoActivity.this, PerfectCompanyDetailInfoActivity.class);
			} else {
				bundle = new Bundle();
				bundle.putString("company", companyObject.toString());
				intent = new Intent(PerfectCompanyInfoActivity.this, UpdateCompanyDetailInfoActivity.class);
				intent.putExtras(bundle);
			}
			startActivity(intent);
			break;
		case R.id.publishDetail:
			if (companyObject == null) {
				ToastUtil.showShort(this, "普通会员无法发布信息");
				return;
			}
			// tb_status defaults to 0 when absent. Only 2 allows publishing, and only with at
			// least one day left.
			if (companyObject.optInt("tb_status", 0) != 2) {
				ToastUtil.showShort(this, "审核未通过无法发布信息");
				return;
			}
			if (lastDays < 1) {
				ToastUtil.showShort(this, "会员过期请缴费");
				return;
			}
			Intent position = new Intent(PerfectCompanyInfoActivity.this, PositionPublishActivity.class);
			startActivity(position);
			break;
		case R.id.bt_myPublish:
			if (companyObject == null) {
				ToastUtil.showShort(this, "请填写公司信息");
				return;
			}
			// Unlike publishing, this entry blocks only statuses 1 and 3, so 0, 2 or any other
			// value goes on to the list of the company's own posts.
			if (companyObject.optInt("tb_status", 0) == 1) {
				ToastUtil.showShort(this, "正在审核中，您还不能发消息");
				return;
			} else if (companyObject.optInt("tb_status", 0) == 3) {
				ToastUtil.showShort(this, "您的审核被拒绝，您还不能发消息");
				return;
			}
			Intent publishIntent = new Intent(PerfectCompanyInfoActivity.this, MyPositionPublishActivity.class);
			bundle = new Bundle();
			// The company's tpt_id is passed to the next screen as bussId.
			bundle.putString("bussId", companyObject.optString("tpt_id"));
			publishIntent.putExtras(bundle);
			startActivity(publishIntent);
			break;
		case R.id.lookResumer:
			if (companyObject == null) {
				ToastUtil.showShort(this, "非企业会员无法操作");
				return;
			}
			if (companyObject.optInt("tb_status", 0) == 2) {
				Intent resumer = new Intent(this, ResumerListActivity.class);
				startActivity(resumer);
			} else {
				ToastUtil.showShort(this, "非企业会员无法操作");
			}
			break;
		}
	}

	@SuppressLint("NewApi")
	protected void analysisResponse(Message response) {
		try {
			JSONObject json = new JSONObject(response.getData().getString("response"));
			Log.e("error", json.toString());
			// optJSONObject yields null when the key is missing, which clears any earlier company
			// or member.
			companyObject = json.optJSONObject("company");
			member = json.optJSONObject("member");
			if (companyObject != null) {
				if (companyObject.optInt("tb_status", 0) == 3) {
					ToastUtil.showShort(this, "您的审核被拒绝，请修改后提交或联系查多多");
				}
				// These values are written only when a company is present, so values from an
				// earlier reply stay after a reply without one.
				XiaoMianAoApplication.setStringValue("companyObject", companyObject.toString());
				XiaoMianAoApplication.setStringValue("companyName", companyObject.optString("tpt_name"));
				XiaoMianAoApplication.setStringValue("tpt_id", companyObject.optString("tpt_id"));

				int state = companyObject.optInt("tb_status", 0);
				// Cached here so that onClick can check the remaining days without parsing the
				// reply again.
				lastDays = companyObject.optInt("lastDays", 0);
				lastDay.setText("企业会员：剩余天数：" + companyObject.optInt("lastDays", 0) + "天");
				lastNews.setText("剩余消息数：" + companyObject.optInt("tb_pub_count", 0) + "条");
				// A reply that has "company" but no "member" leaves the top days as they were.
				if (member != null) {
					zdDay.setText("置顶天数：" + member.optInt("tmPerfate", 0) + "天");
				}
				if (state == 2) {
					// Status 2 draws green borders on both entries, and any other status hides
					// relativeTip instead. The NewApi suppression covers setBackground.
					companyDetail.setBackground(getResources().getDrawable(R.drawable.relation_green_border));
					publishDetail.setBackground(getResources().getDrawable(R.drawable.relation_green_border));
				} else {
					relativeTip.setVisibility(View.GONE);
				}
			} else {
				relativeTip.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
