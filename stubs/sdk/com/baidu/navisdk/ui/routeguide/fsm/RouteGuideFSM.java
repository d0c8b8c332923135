// Stand-in for the Baidu navigation SDK's route-guide state machine (com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM).
// It has no states: it keeps the last event it was run with (u's back button runs "[返回]按钮点击").
package com.baidu.navisdk.ui.routeguide.fsm;

public class RouteGuideFSM {

	private static final RouteGuideFSM instance = new RouteGuideFSM();

	public String lastEvent;

	public static RouteGuideFSM getInstance() {
		return instance;
	}

	public void run(String event) {
		lastEvent = event;
	}
}
