// Stand-in for the Baidu navigation SDK's route-guide route controller (com.baidu.navisdk.ui.routeguide.a.b).
// No route is planned again: it keeps the via point (a) and the end point (b) it is handed.
package com.baidu.navisdk.ui.routeguide.a;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {

	private static final b instance = new b();

	public GeoPoint viaPoint;
	public GeoPoint endPoint;

	public static b a() {
		return instance;
	}

	public void a(GeoPoint point) {
		viaPoint = point;
	}

	public void b(GeoPoint point) {
		endPoint = point;
	}
}
