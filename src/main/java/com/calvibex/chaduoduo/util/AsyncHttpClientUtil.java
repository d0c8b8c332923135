package com.calvibex.chaduoduo.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Posts to the server and hands the reply text to the handler as message `what`, data "response".
 */
public class AsyncHttpClientUtil {
	/**
	 * Every failure, and a null body, is reported in this form. Handlers therefore always parse
	 * one shape: code -1 plus a message to show.
	 */
	private static final String FAIL_RESPONSE = "{\"code\":-1,\"message\":\"网络连接失败\"}";
	private static AsyncHttpClient client = new AsyncHttpClient() {
		// A context of its own for each request: in the client's one shared context, a request
		// could find another request's connection after that one was released, and fail.
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The new context has the shared one as its parent, so attributes set on the shared
			// context can still be read.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	public AsyncHttpClientUtil() {
	}

	public static void postJson(String url, RequestParams params, final Handler handler, final int what) {
		client.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A success with a null body is reported the same way as a failure.
				send(handler, what, responseString == null ? FAIL_RESPONSE : responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				send(handler, what, FAIL_RESPONSE);
			}
		});
	}

	private static void send(Handler handler, int what, String response) {
		// obtainMessage binds the message to this handler, so sendMessage delivers it on that
		// handler's thread.
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString("response", response);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
