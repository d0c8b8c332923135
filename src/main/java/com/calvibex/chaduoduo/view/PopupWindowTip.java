/*
 * Sizes the popup to its content and passes a null handler, so dismissal restores the host alpha
 * and sends no message.
 */
package com.calvibex.chaduoduo.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 提示弹窗：点外部或返回键关闭，关闭时把宿主窗口的透明度恢复为1。
 */
public class PopupWindowTip extends PopupWindowWrap {

	public PopupWindowTip(Context context, View contentView, Activity activity) {
		super(context, contentView, activity, null, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
