package com.calvibex.chaduoduo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;

import com.calvibex.chaduoduo.util.CallBackThread;

import stubserver.StubServer;

/** Starts the stand-in server once for the test run and points the app's server setting at it. */
public final class TestServer {
	private static StubServer server;

	private TestServer() {
	}

	/**
	 * The server, started on first use, with the app pointed at it. Also stops the code countdowns that earlier tests left
	 * running, so that their ticks do not reach this test's main looper.
	 */
	public static synchronized StubServer get() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CallBackThread) {
				thread.interrupt();
			}
		}
		if (server == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				int port = socket.getLocalPort();
				socket.close();
				server = StubServer.start(port);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// Set on every call because down() may have pointed it elsewhere.
		System.setProperty("chaduoduo.server", "http://127.0.0.1:" + server.port());
		return server;
	}

	/** Points the app at a port that nothing listens on, so that its requests fail, until {@link #get()}. */
	public static void down() {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes when the try ends, so nothing listens on that port afterwards.
			System.setProperty("chaduoduo.server", "http://127.0.0.1:" + socket.getLocalPort());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds or 20 seconds pass. */
	public static boolean idleUntil(Condition condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			try {
				// Sleeping lets the server and other threads answer between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag for the caller.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	public interface Condition {
		boolean holds();
	}
}
