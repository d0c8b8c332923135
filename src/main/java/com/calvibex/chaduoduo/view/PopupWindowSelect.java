/*
 * Sets only the size: width matches the parent and height wraps the content. All dismissal
 * behaviour comes from PopupWindowWrap, which receives the handler.
 */
package com.calvibex.chaduoduo.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

/**
 * 下拉选择弹窗，与屏幕同宽。关闭时恢复宿主窗口的透明度，并给handler发送16。
 */
public class PopupWindowSelect extends PopupWindowWrap {

	public PopupWindowSelect(Context context, View contentView, Activity activity, Handler handler) {
		super(context, contentView, activity, handler, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
