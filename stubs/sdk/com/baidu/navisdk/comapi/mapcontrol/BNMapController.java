// Stand-in for the Baidu navigation SDK's map controller (com.baidu.navisdk.comapi.mapcontrol.BNMapController).
// There is no map engine: a screen position maps linearly to a point (one pixel = 10 millionths of a degree,
// the view's top-left corner at 116.404 E, 39.915 N). The host's map view hands it single taps
// (onSingleTap), which it passes to its observers. getMapController() gives the controller itself, which
// the pick-point popup uses to place itself on the screen (getScreenPosByGeoPos).
package com.baidu.navisdk.comapi.mapcontrol;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class BNMapController {

	private static final int ORIGIN_LONGITUDE_E6 = 116404000;
	private static final int ORIGIN_LATITUDE_E6 = 39915000;
	private static final int E6_PER_PIXEL = 10;

	private static final BNMapController instance = new BNMapController();

	private final List<BNMapObserver> observers = new ArrayList<BNMapObserver>();

	public static BNMapController getInstance() {
		return instance;
	}

	public BNMapController getMapController() {
		return this;
	}

	public void addObserver(BNMapObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void deleteObserver(BNMapObserver observer) {
		observers.remove(observer);
	}

	public GeoPoint getGeoPosByScreenPos(int x, int y) {
		return new GeoPoint(ORIGIN_LONGITUDE_E6 + x * E6_PER_PIXEL, ORIGIN_LATITUDE_E6 - y * E6_PER_PIXEL);
	}

	public Point getScreenPosByGeoPos(GeoPoint point) {
		return new Point((point.getLongitudeE6() - ORIGIN_LONGITUDE_E6) / E6_PER_PIXEL,
				(ORIGIN_LATITUDE_E6 - point.getLatitudeE6()) / E6_PER_PIXEL);
	}

	public void onSingleTap(MotionEvent event) {
		for (BNMapObserver observer : observers) {
			observer.onSingleTap(event);
		}
	}
}
