// Stand-in for the Baidu navigation SDK's route-guide panel controller (com.baidu.navisdk.ui.routeguide.a.c).
// u's back button calls l() and m() to put the SDK's other guidance panels back; none are here.
package com.baidu.navisdk.ui.routeguide.a;

public class c {

	private static final c instance = new c();

	public static c a() {
		return instance;
	}

	public void l() {
	}

	public void m() {
	}
}
