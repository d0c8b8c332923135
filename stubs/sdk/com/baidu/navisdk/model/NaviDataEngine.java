// Stand-in for the Baidu navigation SDK's data engine (com.baidu.navisdk.model.NaviDataEngine).
// It holds one model, "RoutePlanModel".
package com.baidu.navisdk.model;

public class NaviDataEngine {

	private static final NaviDataEngine instance = new NaviDataEngine();

	private final RoutePlanModel routePlanModel = new RoutePlanModel();

	public static NaviDataEngine getInstance() {
		return instance;
	}

	public Object getModel(String name) {
		if ("RoutePlanModel".equals(name)) {
			return routePlanModel;
		}
		return null;
	}
}
