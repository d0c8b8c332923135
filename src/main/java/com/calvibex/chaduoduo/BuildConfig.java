package com.calvibex.chaduoduo;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
