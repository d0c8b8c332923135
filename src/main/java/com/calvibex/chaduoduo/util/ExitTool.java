package com.calvibex.chaduoduo.util;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Back pressed twice within 2 seconds closes the screen and the tab screen that holds it.
 */
public class ExitTool {
	/**
	 * Static, so it is shared by every screen that calls exit.
	 */
	private static long lastBackTime = 0;

	public static void exit(Activity activity) {
		long now = SystemClock.uptimeMillis();
		// With presses at 1000 and 2500 ms uptime, the app exits. With 1000 and 3000, it only
		// shows the toast again.
		if (lastBackTime > 0 && now >= lastBackTime && now - lastBackTime < 2000) {
			// Reset so that any later exit needs two presses again.
			lastBackTime = 0;
			Activity parent = activity.getParent();
			activity.finish();
			if (parent != null) {
				parent.finish();
			}
		} else {
			lastBackTime = now;
			ToastUtil.showShort(activity, "再按一次退出程序");
		}
	}
}
