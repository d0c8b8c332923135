// Stand-in for the Baidu navigation SDK's map observer (com.baidu.navisdk.comapi.mapcontrol.BNMapObserver):
// BNMapController tells its observers of a single tap on the map.
package com.baidu.navisdk.comapi.mapcontrol;

import android.view.MotionEvent;

public interface BNMapObserver {

	void onSingleTap(MotionEvent event);
}
