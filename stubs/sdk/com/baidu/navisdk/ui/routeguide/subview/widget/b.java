// Stand-in for the Baidu navigation SDK's pick-point popup (com.baidu.navisdk.ui.routeguide.subview.widget.b).
// The popup is a text tip placed at the picked point's spot on the screen (through the map controller it
// is given); it keeps the point after it is closed.
package com.baidu.navisdk.ui.routeguide.subview.widget;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {

	private final TextView popupView;
	private BNMapController mapController;
	private GeoPoint point;

	public b(Activity activity) {
		popupView = new TextView(activity);
		popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		popupView.setBackgroundColor(0xFFFFFFFF);
		popupView.setTextColor(0xFF333333);
		popupView.setPadding(16, 8, 16, 8);
		popupView.setVisibility(View.GONE);
	}

	// A display flag of the SDK's popup (u passes false); the stand-in has nothing it switches.
	public void a(boolean flag) {
	}

	public void a(BNMapController mapController) {
		this.mapController = mapController;
	}

	public View d() {
		return popupView;
	}

	// Shows the popup at point with the tip; u passes null, 0, true, null for the rest, which the stand-in
	// does not use.
	public void a(GeoPoint point, String tip, Object ref1, int arg, boolean flag, Object ref2) {
		this.point = point;
		Point screenPos = mapController.getScreenPosByGeoPos(point);
		popupView.setText(tip);
		popupView.setTranslationX(screenPos.x);
		popupView.setTranslationY(screenPos.y);
		popupView.setVisibility(View.VISIBLE);
	}

	public boolean b() {
		return popupView.getVisibility() == View.VISIBLE;
	}

	public void c() {
		popupView.setVisibility(View.GONE);
	}

	public GeoPoint a() {
		return point;
	}
}
