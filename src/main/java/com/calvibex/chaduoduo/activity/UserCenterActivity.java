/*
 * Shows the logged-in member's profile and account figures, and sends taps on to the member's
 * lists, account, settings, sharing and logout. Login state is read from the application's string
 * store under "tmId". onResume either posts a memberDetail request or resets the view to
 * logged-out defaults. The reply comes back through handler as what 1 to analysisResult, which
 * fills the labels, writes member fields back to the store and then calls showHeadIcon for the
 * avatar. Logout goes through a confirm popup whose yes and no buttons are wired back into
 * onClick.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ExitTool;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.ShareUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
	private ImageView userIcon;

	private RelativeLayout rl_share;
	private RelativeLayout rl_ewm;
	private RelativeLayout rl_setting;
	private RelativeLayout rl_myDate;
	private RelativeLayout rl_collection;
	private RelativeLayout rl_apply;
	private RelativeLayout rl_mypublish;

	private ImageView iv_type;
	private TextView tv_userName;
	private TextView tv_type_name;
	private TextView tv_balance;
	private TextView tv_publishNum;
	private TextView tv_zdNum;
	private ImageView go_out;
	private TextView tv_complete;

	/**
	 * Built anew on each showConfirmPopuwindow call; the yes and no cases in onClick dismiss it,
	 * and those ids can only be clicked once it exists.
	 */
	private PopupWindowWrap popuWindow;

	@Override
	public int getLayout() {
		return R.layout.activity_usercenter;
	}

	@Override
	public void initUI() {

		userIcon = (ImageView) findViewById(R.id.userIcon);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		rl_ewm = (RelativeLayout) findViewById(R.id.rl_ewm);
		rl_setting = (RelativeLayout) findViewById(R.id.rl_setting);
		rl_myDate = (RelativeLayout) findViewById(R.id.rl_myDate);
		rl_collection = (RelativeLayout) findViewById(R.id.rl_collection);
		rl_apply = (RelativeLayout) findViewById(R.id.rl_apply);
		rl_mypublish = (RelativeLayout) findViewById(R.id.rl_mypublish);

		iv_type = (ImageView) findViewById(R.id.iv_type);

		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_type_name = (TextView) findViewById(R.id.tv_type_name);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_publishNum = (TextView) findViewById(R.id.tv_publishNum);
		tv_zdNum = (TextView) findViewById(R.id.tv_zdNum);

		go_out = (ImageView) findViewById(R.id.go_out);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
	}

	@Override
	public void initAction() {
		userIcon.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		rl_ewm.setOnClickListener(this);
		rl_setting.setOnClickListener(this);
		rl_myDate.setOnClickListener(this);
		rl_collection.setOnClickListener(this);
		rl_apply.setOnClickListener(this);
		rl_mypublish.setOnClickListener(this);
		tv_balance.setOnClickListener(this);
		go_out.setOnClickListener(this);
	}

	/**
	 * Left empty because loading happens in onResume, so the figures refresh every time the screen
	 * comes back to the front.
	 */
	@Override
	public void initData() {
	}

	/**
	 * Handles both this screen's views and the popup's yes and no buttons, since
	 * showConfirmPopuwindow registers this activity as their listener too.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.userIcon:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);

			break;
		case R.id.rl_share:
			shareXiaoMiaoAo();
			break;
		case R.id.rl_ewm:
			goEwm();
			break;
		case R.id.rl_setting:
			goSetting();
			break;
		// These four entries share one guard: a null "tmId" means no one is logged in, so a toast
		// asks for login instead of opening the screen.
		case R.id.rl_myDate:
			String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
			if (tmId == null) {
				ToastUtil.showShort(this, "请登录");
			} else {
				Intent mydate = new Intent(this, MyDateActivity.class);
				startActivity(mydate);
			}
			break;
		case R.id.rl_collection:
			String tmId1 = XiaoMianAoApplication.getStringValueByName("tmId");
			if (tmId1 == null) {
				ToastUtil.showShort(this, "请登录");
			} else {
				Intent myCollection = new Intent(this,
						MyCollectionActivity.class);
				startActivity(myCollection);
			}
			break;
		case R.id.rl_apply:
			String tmId2 = XiaoMianAoApplication.getStringValueByName("tmId");
			if (tmId2 == null) {
				ToastUtil.showShort(this, "请登录");
			} else {
				Intent myApply = new Intent(this, MyApplyListActivity.class);
				startActivity(myApply);
			}
			break;
		case R.id.rl_mypublish:
			String tmId3 = XiaoMianAoApplication.getStringValueByName("tmId");
			if (tmId3 == null) {
				ToastUtil.showShort(this, "请登录");
			} else {
				Intent MyPublish = new Intent(this, MyPublishActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ptype", 2);
				MyPublish.putExtras(bundle);
				startActivity(MyPublish);
			}
			break;
		case R.id.tv_balance:
			go_userAccount();
			break;
		case R.id.go_out:
			showConfirmPopuwindow();
			break;
		// Logout runs before the popup is dismissed, so the view is already reset when the popup
		// closes.
		case R.id.yes:
			do_goOut();

			popuWindow.dismiss();
			break;

		case R.id.no:
			popuWindow.dismiss();
			break;

		default:
			break;
		}
	}

	// 显示确认框
	public void showConfirmPopuwindow() {
		WindowManager.LayoutParams params = MainActivity.activity.getWindow()
				.getAttributes();
		params.alpha = 0.7f;
		MainActivity.activity.getWindow().setAttributes(params);

		View left_menu = getLayoutInflater().inflate(R.layout.layout_confirm,
				null);
		WindowManager w = MainActivity.activity.getWindowManager();
		int windowWidth = w.getDefaultDisplay().getWidth();
		int windowHeight = w.getDefaultDisplay().getHeight();

		popuWindow = new PopupWindowWrap(this, left_menu,
				MainActivity.activity, handler, windowWidth * 4 / 5,
				windowHeight / 6);
		TextView confirm_tip = (TextView) left_menu
				.findViewById(R.id.confirm_tip);
		TextView yes = (TextView) left_menu.findViewById(R.id.yes);
		TextView no = (TextView) left_menu.findViewById(R.id.no);
		yes.setOnClickListener(this);
		no.setOnClickListener(this);
		confirm_tip.setText("您确定要退出吗");
		popuWindow.showAtLocation(MainActivity.tabHost, Gravity.CENTER, 0, 0);
	}

	// 退出当前用户
	private void do_goOut() {
		XiaoMianAoApplication.setStringValue("tmId", null);
		XiaoMianAoApplication.setStringValue("tmImage", null);
		XiaoMianAoApplication.setStringValue("tmName", null);
		XiaoMianAoApplication.setStringValue("accountFX", null);
		XiaoMianAoApplication.setStringValue("complete", null);
		// 反注册信鸽推送服务
		XGPushManager.registerPush(getApplicationContext(), "*");

		tv_complete.setText(" ");
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		String tmImage = XiaoMianAoApplication.getStringValueByName("tmImage");
		// The literal "null" counts as absent, because analysisResult stores optString results,
		// which turn a JSON null into "null".
		if (tmImage != null && !"null".equals(tmImage)) {
			// A value containing "http" is loaded as given; otherwise the first piece from
			// splitImageUrls is turned into a full path by URLConfig.getImagePath.
			if (tmImage.contains("http")) {
				ImageLoadUtil.loadImageB(tmImage, userIcon);
			} else {
				Log.e("头像", tmImage);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(StringUtil
						.splitImageUrls(tmImage)[0]), userIcon);
			}
		}
		if (tmId == null) {
			// Logged-out defaults: the avatar becomes clickable again so a tap opens
			// LoginActivity, and the balance label turns into a login prompt.
			userIcon.setClickable(true);
			userIcon.setImageDrawable(getResources().getDrawable(R.drawable.tx));
			tv_userName.setText("");
			iv_type.setImageDrawable(null);
			tv_type_name.setText("");
			tv_balance.setText("点击头像登陆");
			tv_publishNum.setText("");
			tv_zdNum.setText("");
		} else {

			// 发送请求，获取用户信息；
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tmId", tmId);
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("memberDetail"),
					params, handler, 1);
		}
		// The "login" action is broadcast so that receivers elsewhere in the app can react to the
		// logout.
		go_out.setVisibility(View.GONE);
		do_onGoOutSuccessAboutNews();
	}

	// 退出后发送 "login" 广播
	private void do_onGoOutSuccessAboutNews() {
		Intent mIntent = new Intent("login");
		sendBroadcast(mIntent);
	}

	/**
	 * Uses the same "tmId" guard as the list entries before opening the account screen.
	 */
	private void go_userAccount() {
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId == null) {
			ToastUtil.showShort(this, "请登录");
		} else {
			Intent intent = new Intent(this, PersonAccountActivity.class);
			startActivity(intent);

		}
	}

	private void goSetting() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	private void goEwm() {
		Intent intent = new Intent(this, EWMActivity.class);
		startActivity(intent);
	}

	private void shareXiaoMiaoAo() {
		ShareUtil.share(
				"http://android.myapp.com/myapp/detail.htm?apkName=com.calvibex.chaduoduo",
				this);
	}

	/**
	 * Runs on every return to this screen, so a login or logout made in another activity shows up
	 * here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String tmId = XiaoMianAoApplication.getStringValueByName("tmId");
		if (tmId != null) {

			// 发送请求，获取用户信息；
			RequestParams params = new RequestParams();
			params.put("key", URLConfig.KEY);
			params.put("code", URLConfig.CODE);
			params.put("tmId", tmId);
			AsyncHttpClientUtil.postJson(URLConfig.getTransPath("memberDetail"),
					params, handler, 1);
			// The logout button is visible only while a "tmId" is stored.
			go_out.setVisibility(View.VISIBLE);
		} else {
			userIcon.setClickable(true);
			userIcon.setImageDrawable(getResources().getDrawable(R.drawable.tx));
			tv_userName.setText("");
			iv_type.setImageDrawable(null);
			tv_type_name.setText("");
			tv_balance.setText("点击头像登陆");
			tv_publishNum.setText("");
			tv_zdNum.setText("");
			go_out.setVisibility(View.GONE);
		}

	}

	/**
	 * Created at field initialisation, so it is bound to the main looper and analysisResult may
	 * touch views. Only what 1, the tag given to postJson, is acted on.
	 */
	public Handler handler = new Handler() {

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

	/**
	 * Same image rule as in do_goOut; when no image is stored, the current drawable stays in
	 * place.
	 */
	public void showHeadIcon() {
		String tmImage = XiaoMianAoApplication.getStringValueByName("tmImage");
		if (tmImage != null && !"null".equals(tmImage)) {
			if (tmImage.contains("http")) {
				ImageLoadUtil.loadImageB(tmImage, userIcon);
			} else {
				Log.e("头像", tmImage);
				ImageLoadUtil.loadImageB(URLConfig.getImagePath(StringUtil
						.splitImageUrls(tmImage)[0]), userIcon);
			}
		}
	}

	/**
	 * Parses the memberDetail reply in the Bundle key "response". A reply without "member", or for
	 * another member than the stored "tmId", returns before showHeadIcon, leaving the view as it was.
	 */
	protected void analysisResult(Message msg) {

		JSONObject member;

		try {

			JSONObject json = new JSONObject(msg.getData().getString(
					"response"));

			member = json.optJSONObject("member");
			// A reply for a member who has logged out (or out and in as another) meanwhile is dropped.
			if (member == null || !member.optString("tmId").equals(XiaoMianAoApplication.getStringValueByName("tmId")))
				return;
			// A tm_type of 3 selects the enterprise badge and 1 the ordinary badge. A missing
			// field reads as 0, and any other value leaves the badge and label as they were.
			if (member.optInt("tm_type", 0) == 3) { // 判断用户级别;

				iv_type.setImageDrawable(getResources().getDrawable(R.drawable.qi));
				tv_type_name.setText("企业会员");// 设置企业会员名称；

			} else if (member.optInt("tm_type", 0) == 1) {

				iv_type.setImageDrawable(getResources().getDrawable(R.drawable.pt));
				tv_type_name.setText("普通会员");
			}

			if (member != null) {
				userIcon.setClickable(false);
				// optDouble yields NaN when "tmBalance" is missing, and that is the text shown.
				tv_balance.setText(Html.fromHtml("账户余额"
						+ "<font color='#ff0000'>"
						+ member.optDouble("tmBalance") + "</font>元"));
				// Today's publish count is the sum of the base and additional allowances, e.g. 3 +
				// 2 shows 5; a missing field counts as 0.
				tv_publishNum
						.setText(Html.fromHtml("今日发布次数:"
								+ "<font color='#ff0000'>"
								+ (member.optInt("tmPernumber", 0) + member
										.optInt("tm_additional_pernumber", 0))
								+ "</font>次"));
				tv_zdNum.setText(Html.fromHtml("可用置顶天数:"
						+ "<font color='#ff0000'>"
						+ member.optInt("tmPerfate", 0) + "</font>天"));
				// optString never returns null, so the "null" comparison is what actually filters
				// a JSON null name.
				if (member.optString("tmTurename") != null
						&& !"null".equals(member.optString("tmTurename"))) {
					tv_userName.setText(member.optString("tmTurename"));
					XiaoMianAoApplication.setStringValue("tmName",
							member.optString("tmTurename"));
				} else {
					tv_userName.setText("");
					XiaoMianAoApplication.setStringValue("tmName", null);
				}

				tv_complete.setText("完成度" + member.optInt("tm_complete", 0)
						+ "%");
				// Writes the server's values back so the store matches the last reply that passed
				// the tmId check.
				XiaoMianAoApplication.setStringValue("tmId",
						member.optString("tmId"));
				XiaoMianAoApplication.setStringValue("tmImage",
						member.optString("tmImage"));
				XiaoMianAoApplication.setStringValue("complete",
						member.optString("tm_complete"));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showHeadIcon();
	}

	/**
	 * Back calls ExitTool.exit instead of finishing this activity. Menu and home return false
	 * without reaching the superclass, and every other key goes to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitTool.exit(this);
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
