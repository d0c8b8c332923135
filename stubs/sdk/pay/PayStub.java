// Stand-in for the Alipay and WeChat Pay SDKs (billing). Nothing is charged and no payment app is
// opened: pay() answers unpaid, unless a test's own call to setNextPaid(true) made the next pay()
// answer paid. That answer is used once; after it pay() answers unpaid again.
package pay;

import android.app.Activity;

public class PayStub {

	public static final String ALIPAY = "alipay";
	public static final String WECHAT = "wechat";

	private static boolean nextPaid;

	/** Pays amount (yuan) through channel (ALIPAY or WECHAT); true if the payment went through. */
	public static boolean pay(Activity activity, String channel, int amount) {
		boolean paid = nextPaid;
		nextPaid = false;
		return paid;
	}

	/** For tests only: the next pay() answers paid (true) or unpaid (false). */
	public static void setNextPaid(boolean paid) {
		nextPaid = paid;
	}
}
