package com.calvibex.chaduoduo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 验证码倒计时: what 12 once a second with type 1 and num 0..59, then type 2 when it is over.
 */
public class CallBackThread extends Thread {
	/**
	 * Must be set before start(), since send uses it without a null check.
	 */
	public Handler handler;

	@Override
	public void run() {
		for (int i = 0; i < 60; i++) {
			send(1, i, (59 - i) + "s后重新获取");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the countdown without sending the type 2 message.
				return;
			}
		}
		send(2, 60, "重新发送验证码");
	}

	private void send(int type, int num, String mess) {
		Message msg = handler.obtainMessage(12);
		Bundle data = new Bundle();
		data.putInt("type", type);
		data.putInt("num", num);
		data.putString("mess", mess);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
