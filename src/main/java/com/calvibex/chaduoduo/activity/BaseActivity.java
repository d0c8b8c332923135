/*
 * Gives subclasses one startup sequence: onCreate sets the layout from getLayout, then calls
 * initUI, initAction and initData in that order. Views are therefore looked up before listeners
 * are attached and before data loading starts. hiddenSoftInput closes the keyboard for whichever
 * view has focus.
 */
package com.calvibex.chaduoduo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		initUI();
		initAction();
		initData();
	}

	public abstract int getLayout();

	public abstract void initUI();

	public abstract void initAction();

	public abstract void initData();

	public void hiddenSoftInput() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// nothing focused means no keyboard to hide
		if (focus == null) {
			return;
		}
		im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
