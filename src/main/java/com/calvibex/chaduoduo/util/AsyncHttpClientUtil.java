package com.calvibex.chaduoduo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Posts to the server and hands the reply text to the handler as message `what`, data "response".
 */
public class AsyncHttpClientUtil {
	private static final String FAIL_RESPONSE = "{\"code\":-1,\"message\":\"网络连接失败\"}";
	private static AsyncHttpClient client = new AsyncHttpClient();

	public AsyncHttpClientUtil() {
	}

	public static void postJson(String url, RequestParams params, final Handler handler, final int what) {
		client.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				send(handler, what, responseString == null ? FAIL_RESPONSE : responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				send(handler, what, FAIL_RESPONSE);
			}
		});
	}

	private static void send(Handler handler, int what, String response) {
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString("response", response);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
