// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushManager).
// Only the member the app calls: registerPush binds the device to an account ("*" unbinds on logout).
// No push service is contacted; it keeps the account it was last given.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	private static String account;

	public static void registerPush(Context context, String account) {
		XGPushManager.account = account;
	}
}
