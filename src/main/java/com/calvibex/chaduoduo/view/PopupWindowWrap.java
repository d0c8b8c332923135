/*
 * A popup base that takes focus, closes on outside touches and has a white background. Its dismiss
 * listener undoes a dimmed host window and notifies an optional handler.
 */
package com.calvibex.chaduoduo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 弹出窗口：点外部或返回键关闭。关闭时把宿主窗口的透明度恢复为1，并给handler发送16。
 */
public class PopupWindowWrap extends PopupWindow {

	public PopupWindowWrap(Context context, View contentView, final Activity activity, final Handler handler, int width, int height) {
		super(contentView, width, height);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Alpha goes back to 1 whatever value was set when the popup opened. The handler
				// gets what 16 only when one was given.
				WindowManager.LayoutParams params = activity.getWindow().getAttributes();
				params.alpha = 1f;
				activity.getWindow().setAttributes(params);
				if (handler != null) {
					handler.sendEmptyMessage(16);
				}
			}
		});
	}
}
