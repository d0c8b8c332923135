/*
 * Shows one news entry passed in as JSON text under the "detail" extra: HTML content with images
 * loaded through URLImageParser, plus title and time. The share button builds the page and image
 * addresses from the entry's "route" and "tiIcon" fields through URLConfig.
 */
package com.calvibex.chaduoduo.activity;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.ShareUtil;
import com.calvibex.chaduoduo.util.URLImageParser;

import org.json.JSONException;
import org.json.JSONObject;

public class IndustryNewsDetailActivity extends BaseActivity implements View.OnClickListener{
	private ImageView go_back;
	private ImageView iv_share;
	private TextView tiContent;
	private TextView tiTitle;
	private TextView tiTime;
	private URLImageParser imgGetter;
	private String pageUrl = null;
	private JSONObject detail = null;
	
	@Override
	public int getLayout() {
		return R.layout.activity_industrynews_detail;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		tiContent = (TextView) findViewById(R.id.tiContent);
		tiTitle = (TextView) findViewById(R.id.tiTitle);
		tiTime = (TextView) findViewById(R.id.tiTime);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);
	}

	@Override
	public void initData() {
		try {
			imgGetter = new URLImageParser(tiContent);
			// The extra is the string IndustryNewsActivity writes from its list entry; text that
			// is not JSON lands in the catch and leaves the views empty.
			detail = new JSONObject(getIntent().getExtras().getString("detail"));
			// Passing the image getter lets img tags in the HTML be filled in through the
			// URLImageParser bound to this same TextView.
			tiContent.setText(Html.fromHtml(detail.optString("tiContent"), imgGetter, null));
			tiTitle.setText(detail.optString("tiTitle"));
			tiTime.setText(detail.optString("tiTime"));
			
			// The null default keeps pageUrl null rather than an empty string when the entry has
			// no route.
			pageUrl = detail.optString("route",null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.iv_share:
			ShareUtil.shareIndustryInfo(URLConfig.getBackPagerPath(detail.optString("route")),detail.optString("tiTitle"),URLConfig.getBackImagePath(detail.optString("tiIcon")),this);
			break;
		}
	}
}
