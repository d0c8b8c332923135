// Stand-in for the Baidu navigation SDK's route-guide state (com.baidu.navisdk.ui.routeguide.model.RGCacheStatus).
// sPickPointType: what a picked point becomes, 1 = via point, 2 = end point; the host sets it.
package com.baidu.navisdk.ui.routeguide.model;

public class RGCacheStatus {

	public static int sPickPointType;
}
