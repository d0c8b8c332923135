// Stand-in for the Baidu navigation SDK's com.baidu.navisdk.BaiduNaviManager.
// No route is computed or drawn: launchNavigator hands the start and end points and names it was
// given straight to listener.onJumpToNavigator, in a Bundle with these keys:
//   "startLat", "startLng" (double)  the start point as passed
//   "startName"            (String)  the start point's name
//   "endLat", "endLng"     (double)  the end point as passed
//   "endName"              (String)  the end point's name
// routePlanMode, realNav and strategy are accepted and ignored.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

public class BaiduNaviManager {

	private static final BaiduNaviManager instance = new BaiduNaviManager();

	public static BaiduNaviManager getInstance() {
		return instance;
	}

	public void launchNavigator(Activity activity, double startLat, double startLng, String startName,
			double endLat, double endLng, String endName, int routePlanMode, boolean realNav,
			int strategy, OnStartNavigationListener listener) {
		Bundle bundle = new Bundle();
		bundle.putDouble("startLat", startLat);
		bundle.putDouble("startLng", startLng);
		bundle.putString("startName", startName);
		bundle.putDouble("endLat", endLat);
		bundle.putDouble("endLng", endLng);
		bundle.putString("endName", endName);
		listener.onJumpToNavigator(bundle);
	}

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}
}
