package com.calvibex.chaduoduo.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the app context, the stored values (login and the like) and starts the image loader.
 */
public class XiaoMianAoApplication extends Application {
	/**
	 * Set in onCreate. The static helpers below need it, so they cannot be used before the
	 * Application is created.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// ImageLoader must be initialised before any display call. Doing it here means it happens
		// at process start.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getContext() {
		return context;
	}

	private static SharedPreferences getPreferences() {
		return context.getSharedPreferences("chaduoduo", Context.MODE_PRIVATE);
	}

	/** null when the value was never set or was cleared */
	public static String getStringValueByName(String name) {
		return getPreferences().getString(name, null);
	}

	/** a null value clears the key */
	public static void setStringValue(String name, String value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (value == null) {
			editor.remove(name);
		} else {
			editor.putString(name, value);
		}
		// commit writes synchronously, so the value is stored by the time this returns.
		editor.commit();
	}
}
