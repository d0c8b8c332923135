// Stand-in for the Baidu navigation SDK's route plan model (com.baidu.navisdk.model.RoutePlanModel) and its
// point-select node. u marks the node's source (4, a point picked on the map); no route is planned here,
// so nothing reads it.
package com.baidu.navisdk.model;

public class RoutePlanModel {

	private final Node pointSelectNode = new Node();

	public Node getPointSelectNode() {
		return pointSelectNode;
	}

	public static class Node {

		public void setFrom(int from) {
		}
	}
}
