// Stand-in for the Baidu navigation SDK's map observer of the point-picking view
// (com.baidu.navisdk.ui.routeguide.subview.x): hands a single tap on the map to u.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class x implements BNMapObserver {

	private final u view;

	x(u view) {
		this.view = view;
	}

	@Override
	public void onSingleTap(MotionEvent event) {
		view.a(event);
	}
}
