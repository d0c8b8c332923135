package com.calvibex.chaduoduo.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.calvibex.chaduoduo.R;

/**
 * The main screen: home, messages and my page as tabs, switched by the radio buttons at the
 * bottom. The tab screens dim this activity's window for their popups, anchor them at tabHost,
 * and NewsCenterActivity puts its handler here (what 12 reloads its first page).
 */
public class MainActivity extends TabActivity {
	/**
	 * These are set in onCreate, so they are null until MainActivity exists. After that they point
	 * to the latest instance.
	 */
	public static Activity activity;
	public static TabHost tabHost;
	/**
	 * This is never set here. NewsCenterActivity stores its own handler in it.
	 */
	public static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		// the TabHost getTabHost() gives on a device; under Robolectric getTabHost() makes one
		// outside the window, which cannot anchor the tab screens' popups
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator("首页")
				.setContent(new Intent(this, HomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("news").setIndicator("消息")
				.setContent(new Intent(this, NewsCenterActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("usercenter").setIndicator("我的")
				.setContent(new Intent(this, UserCenterActivity.class)));
		RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
		// The tags below must match the ones given to newTabSpec above.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.main_tab_home:
					tabHost.setCurrentTabByTag("home");
					break;
				case R.id.main_tab_news:
					tabHost.setCurrentTabByTag("news");
					break;
				case R.id.main_tab_usercenter:
					tabHost.setCurrentTabByTag("usercenter");
					break;
				default:
					break;
				}
			}
		});
	}
}
