// Stand-in for the Baidu navigation SDK's route-guide subview base (com.baidu.navisdk.ui.routeguide.subview.h),
// the base of u. Only what u uses: the UI callback field a_3, and d()/e(), which u extends when it is
// shown and hidden; the base has nothing of its own to do there.
package com.baidu.navisdk.ui.routeguide.subview;

public class h {

	protected b a_3;

	protected void d() {
	}

	protected void e() {
	}
}
