/*
 * Shows one company's detail page: initData posts the tbbId extra to the getBenifitDetail
 * endpoint, and the handler passes the reply to analysisResponse. That method fills the text
 * views, loads the first advert image as the logo and lays out the product grid. The parsed
 * company object is kept in a field shared with the dial and navigation click handlers, which do
 * nothing useful until the reply has been parsed. Both actions first require a stored tmId value
 * and show a login toast otherwise. Dialing opens the system dialer, and navigation hands off to
 * the Baidu navigator.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyGridViewAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挖货详情（通宝宝详情）
 */
public class CompanyDetailActivity extends BaseActivity implements View.OnClickListener {
	private DisplayMetrics dm;
	private ImageView go_back;
	private TextView companyName, address, mainYW, tbbDesp, yjdh, yjbh;
	/**
	 * Holds the parsed "list" object from the reply. It stays null until analysisResponse
	 * succeeds, and the click handlers check for that before using it.
	 */
	private JSONObject company = null;
	/**
	 * Holds the product array handed to the grid adapter. It is null if the reply has no
	 * "products" array.
	 */
	private JSONArray products = null;
	private HorizontalScrollView horizontalScrollView;
	private GridView gridView;
	/**
	 * Sets how many grid items fit across one screen width, and through that the column width used
	 * in setImages and setValue.
	 */
	private int NUM = 3;
	private int LIE = 5;
	private int LIEWIDTH;// 每个item 的宽度
	private ImageView iv_logo;

	@Override
	public int getLayout() {
		return R.layout.activity_company_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		gridView = (GridView) findViewById(R.id.gridView1);
		companyName = (TextView) findViewById(R.id.companyName);
		address = (TextView) findViewById(R.id.address);
		mainYW = (TextView) findViewById(R.id.mainYW);
		tbbDesp = (TextView) findViewById(R.id.tbbDesp);
		yjdh = (TextView) findViewById(R.id.yjdh);
		yjbh = (TextView) findViewById(R.id.yjbh);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		yjdh.setOnClickListener(this);
		yjbh.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// getExtras() returns null for an intent without extras, so this activity must be started
		// with a tbbId extra.
		String tbbId = getIntent().getExtras().getString("tbbId");
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		params.put("tbbId", String.valueOf(tbbId));
		// The reply arrives later through handler, so the views stay empty until then.
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getBenifitDetail"), params, handler, 1);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			analysisResponse(response);
		}
	};

	public void setImages() {
		getScreenDen();
		horizontalScrollView.setHorizontalScrollBarEnabled(false);// 去掉滚动条
		// For example, a 1080-pixel-wide screen with NUM 3 gives 360-pixel items, so three are
		// visible at a time.
		LIEWIDTH = dm.widthPixels / NUM;// 每个item显示的宽度
		setValue();
	}

	private void setValue() {// 设置属性
		MyGridViewAdapter adapter = new MyGridViewAdapter(this, products);
		// The grid is made exactly as wide as all items side by side, so the enclosing
		// HorizontalScrollView scrolls through them. For example, 5 products at 360 px give an
		// 1800 px grid.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adapter.getCount() * LIEWIDTH,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(params);
		gridView.setColumnWidth(dm.widthPixels / NUM);
		gridView.setStretchMode(GridView.NO_STRETCH);
		int count = adapter.getCount();// item的总数
		// One column per item keeps every product in a single row.
		gridView.setNumColumns(count);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置透明的选择器
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.yjdh: // 一键导航
			do_yjdh();
			break;
		case R.id.yjbh: // 一键拔号
			do_yjbh();
			break;
		}
	}

	private void analysisResponse(String response) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
			// getJSONObject throws if "list" is missing or not an object. The catch below then
			// leaves company and every view unchanged.
			company = jsonObject.getJSONObject("list");
			companyName.setText(company.optString("tbbName"));
			address.setText(company.optString("tbbAddress"));
			mainYW.setText("主营业务:" + company.optString("tbbMainScope"));
			tbbDesp.setText(company.optString("tbbDesp"));
			products = company.optJSONArray("products");
			String[] images = StringUtil.splitImageUrls(company.optString("tbb_advert"));
			// Only the first advert URL is shown, as the logo, and the rest are ignored.
			if (images.length > 0) {
				ImageLoadUtil.loadImageB(URLConfig.getBackImagePath(images[0]), iv_logo);
			}
			// This must follow the products assignment, because setValue builds the adapter from
			// that array.
			setImages();
			StringUtil.setPhoneInfo(yjbh, company.optString("tbbContactPhone"), company.optString("tbbContactPerson"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 一键拨打电话
	private void do_yjbh() {
		if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
			ToastUtil.showShort(this, "请登录");
		} else if (company != null) {
			String phone_number = null;
			try {
				// get() throws if the key is absent, which leaves phone_number null so nothing is
				// dialed. Before the response has arrived company is null and nothing is dialed either.
				phone_number = company.get("tbbContactPhone").toString();
				// Trimming makes a value of only spaces count as empty below, so nothing is dialed
				// for it.
				phone_number = phone_number.trim();
			} catch (JSONException e) {

				e.printStackTrace();
			}
			if (phone_number != null && !phone_number.equals("")) {
				// ACTION_DIAL only opens the dialer with the number filled in, and the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
				startActivity(intent);
			}
		}
	}

	/**
	 * 引用百度导航实现导航功能
	 */
	private void do_yjdh() {
		if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
			ToastUtil.showShort(this, "请登录");
		} else {
			// optString returns the text "null" for a JSON null, so these comparisons reject
			// coordinates that the server sent as null.
			if (company != null && company.optString("lng") != null && company.optString("lat") != null
					&& !"null".equals(company.optString("lng")) && !"null".equals(company.optString("lat"))
					&& XiaoMianAoApplication.getStringValueByName("longitude") != null
					&& XiaoMianAoApplication.getStringValueByName("latitude") != null) {
				// These stored strings go through Double.parseDouble, which throws
				// NumberFormatException if they are not numeric. Nothing here catches it.
				String Mylongitude = XiaoMianAoApplication.getStringValueByName("longitude");
				String Mylatitude = XiaoMianAoApplication.getStringValueByName("latitude");

				// The start point is the stored device position and the destination the company's,
				// each passed as latitude then longitude. Without a stored device position the
				// toast below is shown instead.
				BaiduNaviManager.getInstance().launchNavigator(CompanyDetailActivity.this,
						Double.parseDouble(Mylatitude), Double.parseDouble(Mylongitude), "起点",
						company.optDouble("lat"), company.optDouble("lng"), "目的地", 2,
						true, 1, new BaiduNaviManager.OnStartNavigationListener() {
							@Override
							public void onJumpToNavigator(Bundle configParams) {
								// Forwards the navigator's configuration bundle unchanged to
								// BNavigatorActivity.
								Intent intent = new Intent(CompanyDetailActivity.this, BNavigatorActivity.class);
								intent.putExtras(configParams);
								startActivity(intent);
							}

							@Override
							public void onJumpToDownloader() {

							}
						});
			} else {
				ToastUtil.showShort(this, "信息不全,无法导航");
			}
		}
	}

	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * Fills dm from the default display. setImages calls this first because LIEWIDTH and the
	 * column width are read from dm.widthPixels.
	 */
	private void getScreenDen() {// 获取屏幕的宽度
		dm = new DisplayMetrics();
		CompanyDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
}
