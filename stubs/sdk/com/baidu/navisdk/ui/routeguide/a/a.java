// Stand-in for the Baidu navigation SDK's route-guide view controller (com.baidu.navisdk.ui.routeguide.a.a).
// u sets its mode (4 when the point-picking view shows, 3 when it hides); the stand-in has no other views
// whose mode it switches.
package com.baidu.navisdk.ui.routeguide.a;

public class a {

	private static final a instance = new a();

	public static a b() {
		return instance;
	}

	public void b(int mode) {
	}
}
