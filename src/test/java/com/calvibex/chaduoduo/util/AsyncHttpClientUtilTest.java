/*
 * Checks that AsyncHttpClientUtil.postJson reports a failed request through the caller's Handler
 * like any reply, keeping the caller's what and carrying a JSON string under "response" with a
 * failure code and message.
 */
package com.calvibex.chaduoduo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvibex.chaduoduo.TestServer;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

/** The screens parse every reply; a request that fails must still bring them one to parse. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientUtilTest {

	@Test
	public void failedRequestAnswersWithAnErrorReply() throws Exception {
		int closedPort;
		// Port 0 binds a free port; the socket closes on leaving the try, so nothing listens there
		// and the request fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final Message[] reply = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the message once handleMessage returns.
				reply[0] = Message.obtain(msg);
			}
		};
		AsyncHttpClientUtil.postJson("http://127.0.0.1:" + closedPort + "/app/getNews", new RequestParams(), handler, 7);
		assertTrue(TestServer.idleUntil(() -> reply[0] != null));
		assertEquals(7, reply[0].what);
		JSONObject json = new JSONObject(reply[0].getData().getString("response"));
		// Any code but 100 passes here.
		assertTrue(json.getInt("code") != 100);
		assertEquals("网络连接失败", json.getString("message"));
	}
}
