/*
 * Lets the user pick one of eight fixed top-up amounts and a payment channel, then hands both to
 * PayStub.pay. The choice lives in amount and channel, which selectAmount and selectChannel set
 * while restyling the matching views. initData picks 10 yuan and Alipay as defaults, so a pay
 * click right away has both set. onClick routes clicks by view id. A true result from PayStub.pay
 * sends RESULT_OK with "result" = "OK" back to the caller and closes; a false one leaves the
 * screen open.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.util.ToastUtil;

import pay.PayStub;

/**
 * 充值: tops up the balance by Alipay or WeChat Pay. Started by PersonAccountActivity for result
 * with extra "account" (the balance). Paid: result extra "result" = "OK" and finish; unpaid: says so
 * and nothing changes.
 */
public class ChargeAccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * AMOUNTS and AMOUNT_IDS are parallel: AMOUNTS[i] is shown in the view with id AMOUNT_IDS[i].
	 * amountViews is sized from AMOUNTS but filled from AMOUNT_IDS, so the two arrays must stay
	 * the same length.
	 */
	private static final int[] AMOUNTS = { 10, 20, 30, 50, 100, 200, 300, 500 };
	private static final int[] AMOUNT_IDS = { R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
			R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight };
	private ImageView go_back;
	private TextView tv_account;
	private TextView[] amountViews = new TextView[AMOUNTS.length];
	private View rl_zfb;
	private View rl_wechat;
	private ImageView iv_zfb;
	private ImageView iv_wx;
	private Button bt_pay;
	/**
	 * The chosen amount in yuan and the chosen PayStub channel constant, read by pay().
	 */
	private int amount;
	private String channel;

	@Override
	public int getLayout() {
		return R.layout.activity_charge_account;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		tv_account = (TextView) findViewById(R.id.tv_account);
		for (int i = 0; i < AMOUNTS.length; i++) {
			amountViews[i] = (TextView) findViewById(AMOUNT_IDS[i]);
		}
		rl_zfb = findViewById(R.id.rl_zfb);
		rl_wechat = findViewById(R.id.rl_wechat);
		iv_zfb = (ImageView) findViewById(R.id.iv_zfb);
		iv_wx = (ImageView) findViewById(R.id.iv_wx);
		bt_pay = (Button) findViewById(R.id.bt_pay);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		for (TextView view : amountViews) {
			view.setOnClickListener(this);
		}
		rl_zfb.setOnClickListener(this);
		rl_wechat.setOnClickListener(this);
		bt_pay.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Reads initUI's views, so it needs initUI to have run first.
		tv_account.setText("账户余额：" + getIntent().getStringExtra("account") + "元");
		for (int i = 0; i < AMOUNTS.length; i++) {
			amountViews[i].setText(AMOUNTS[i] + "元");
		}
		selectAmount(0);
		selectChannel(PayStub.ALIPAY);
	}

	/**
	 * index must be 0 to 7. For example, selectAmount(4) sets amount to 100, paints tile 4 green
	 * with white text, and resets every other tile to white with black_two text.
	 */
	private void selectAmount(int index) {
		amount = AMOUNTS[index];
		for (int i = 0; i < amountViews.length; i++) {
			amountViews[i].setBackgroundColor(getResources().getColor(i == index ? R.color.title_green : R.color.white));
			amountViews[i].setTextColor(getResources().getColor(i == index ? R.color.white : R.color.black_two));
		}
	}

	private void selectChannel(String channel) {
		this.channel = channel;
		// The chosen channel's icon gets xz2 and the other gets xz. A channel equal to neither
		// constant leaves both on xz.
		iv_zfb.setImageResource(PayStub.ALIPAY.equals(channel) ? R.drawable.xz2 : R.drawable.xz);
		iv_wx.setImageResource(PayStub.WECHAT.equals(channel) ? R.drawable.xz2 : R.drawable.xz);
	}

	private void pay() {
		// On false only the toast is shown, no result is set, and the screen stays open so another
		// amount or channel can be tried.
		if (PayStub.pay(this, channel, amount)) {
			ToastUtil.showShort(this, "充值成功");
			Intent data = new Intent();
			data.putExtra("result", "OK");
			setResult(RESULT_OK, data);
			finish();
		} else {
			ToastUtil.showShort(this, "支付未成功，余额未变");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.rl_zfb:
			selectChannel(PayStub.ALIPAY);
			break;
		case R.id.rl_wechat:
			selectChannel(PayStub.WECHAT);
			break;
		case R.id.bt_pay:
			pay();
			break;
		default:
			// Amount tiles have no case of their own. Their index is found by scanning AMOUNT_IDS,
			// and an id matching none of them does nothing.
			for (int i = 0; i < AMOUNT_IDS.length; i++) {
				if (v.getId() == AMOUNT_IDS[i]) {
					selectAmount(i);
				}
			}
			break;
		}
	}
}
