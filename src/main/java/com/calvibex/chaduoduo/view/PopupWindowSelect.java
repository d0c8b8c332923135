package com.calvibex.chaduoduo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 下拉选择弹窗，与屏幕同宽。关闭时恢复宿主窗口的透明度，并给handler发送16。
 */
public class PopupWindowSelect extends PopupWindow {

	public PopupWindowSelect(Context context, View contentView, final Activity activity, final Handler handler) {
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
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
