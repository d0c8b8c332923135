package com.calvibex.chaduoduo.config;

/**
 * Server addresses. The root is the system property "chaduoduo.server", by default this machine.
 */
public class URLConfig {
	public static final String KEY = "cdd_public_key";
	public static final String CODE = "cdd_public_code";
	// Fixed when this class loads; the methods below read the setting on each call.
	public static final String WEB_ROOT = getRoot() + "/";

	private static String getRoot() {
		return System.getProperty("chaduoduo.server", "http://127.0.0.1:8080");
	}

	/** 服务器接口地址 */
	public static String getTransPath(String action) {
		return getRoot() + "/app/" + action;
	}

	/** 用户上传的图片 */
	public static String getImagePath(String path) {
		// The path is appended as given; no slash is added or trimmed.
		return getRoot() + "/upload/" + path;
	}

	/** 后台上传的图片 */
	public static String getBackImagePath(String path) {
		return getRoot() + "/back/" + path;
	}

	/** 后台网页 */
	public static String getBackPagerPath(String route) {
		return getRoot() + "/page/" + route;
	}
}
