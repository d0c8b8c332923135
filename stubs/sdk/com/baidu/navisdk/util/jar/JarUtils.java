// Stand-in for the Baidu navigation SDK's resource loader (com.baidu.navisdk.util.jar.JarUtils).
// The SDK reads its resources out of its own jar; here they are built into the app (com.baidu.navisdk.R),
// so they are the resources of the activity that inflates the SDK's view, kept for getResources().
package com.baidu.navisdk.util.jar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JarUtils {

	private static Resources resources;

	public static View inflate(Activity activity, int layoutId, ViewGroup root) {
		resources = activity.getResources();
		return LayoutInflater.from(activity).inflate(layoutId, root);
	}

	public static Resources getResources() {
		return resources;
	}
}
