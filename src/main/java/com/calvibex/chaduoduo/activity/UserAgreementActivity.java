/*
 * Shows the cddhelp.html page from URLConfig.WEB_ROOT in a WebView, with a back button that closes
 * the screen.
 */
package com.calvibex.chaduoduo.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;

public class UserAgreementActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;	
	private WebView tv_context;
	@Override
	public int getLayout() {
		return R.layout.activity_user_agreement;
	}

	@Override
	public void initUI() {
		go_back=(ImageView) findViewById(R.id.go_back);
		tv_context=(WebView) findViewById(R.id.tv_context);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// The page comes over plain HTTP and needs no script, so script stays off.
		tv_context.getSettings().setJavaScriptEnabled(false);
		tv_context.loadUrl(URLConfig.WEB_ROOT + "cddhelp.html");
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered as a listener, so other ids never reach this switch.
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		default:
			break;
		}
	}

}
