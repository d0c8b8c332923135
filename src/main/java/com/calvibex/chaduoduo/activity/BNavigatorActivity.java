package com.calvibex.chaduoduo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 导航: shows the route handed over by BaiduNaviManager's onJumpToNavigator, its start and end
 * names and points (extras "startName", "startLat", "startLng", "endName", "endLat", "endLng").
 * No map is drawn. R.java names no layout for it, so the views are made here.
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras belong to the starting intent, which Android keeps when it recreates the
		// activity, so a rotation reads the same route again.
		Bundle route = getIntent().getExtras();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(back);
		// A missing name prints as "null" and a missing coordinate as 0.0, because these are the
		// values Bundle returns by default.
		layout.addView(line("起点：" + route.getString("startName") + " (" + route.getDouble("startLat")
				+ ", " + route.getDouble("startLng") + ")"));
		layout.addView(line("终点：" + route.getString("endName") + " (" + route.getDouble("endLat")
				+ ", " + route.getDouble("endLng") + ")"));
		setContentView(layout);
	}

	/**
	 * This makes one text row at 16sp. The padding is in raw pixels, not dp.
	 */
	private TextView line(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(16);
		view.setPadding(20, 20, 20, 20);
		return view;
	}
}
