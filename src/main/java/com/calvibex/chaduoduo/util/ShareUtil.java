package com.calvibex.chaduoduo.util;

import android.app.Activity;
import android.content.Intent;

import com.calvibex.chaduoduo.R;

/**
 * Hands a share to the platform's share sheet (ACTION_SEND, plain text with the link).
 */
public class ShareUtil {

	/** Shares the app's download link. */
	public static void share(String url, Activity activity) {
		String name = activity.getString(R.string.app_name);
		// Subject is the app name; the text is the app name, a space and the link.
		send(activity, name, name + " " + url);
	}

	/** Shares an industry news page; the image cannot go as plain text, so only its title and link do. */
	public static void shareIndustryInfo(String pageUrl, String title, String imageUrl, Activity activity) {
		send(activity, title, title + " " + pageUrl);
	}

	private static void send(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser is shown every time, even when a default app for plain text exists.
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
