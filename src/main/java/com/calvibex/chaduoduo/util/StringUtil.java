package com.calvibex.chaduoduo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.calvibex.chaduoduo.app.XiaoMianAoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	// longest side of a compressed photo, in pixels
	private static final int MAX_SIDE = 1280;

	public static boolean isEmpty(String str) {
		// Whitespace does not count as empty, and neither does the text "null" here.
		return str == null || str.length() == 0;
	}

	/** the text "null" that the server sends for a missing value counts as empty too */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str) && !"null".equals(str);
	}

	/** 手机号码：1开头的11位数字 */
	public static boolean isMobileNO(String mobiles) {
		// The second digit is 3 to 9, followed by nine more digits. "13800000001" matches; "12345"
		// and "12345678901" do not.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	/** null for null, "" and "null", otherwise the string itself */
	public static String emptyToNull(String str) {
		if (isEmpty(str) || "null".equals(str)) {
			return null;
		}
		return str;
	}

	/** the comma list of image paths (stored as ",a,b"), without the empty entries */
	public static String[] splitImageUrls(String urls) {
		List<String> list = new ArrayList<String>();
		if (urls != null) {
			// ",a,,b " gives ["a", "b"]. Null or only commas give an empty array.
			for (String url : urls.split(",")) {
				if (url.trim().length() > 0) {
					list.add(url.trim());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Writes a smaller JPEG copy of the picture to the app's cache dir, named by the slot index,
	 * and returns its path.
	 */
	public static String compressFile(String srcPath, int index) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// Halves until the longest side fits. A 4000x3000 picture needs size 4, giving about
		// 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// An unreadable file ends here as an IOException, not as a null path.
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		Context context = XiaoMianAoApplication.getContext();
		// Uses the external cache when available, otherwise the internal one.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// The same index overwrites the earlier copy for that slot.
		File file = new File(dir, "photo" + index + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		// The stream is closed and the bitmap recycled even when compress throws.
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}

	/** 一键拨号 label with the contact person and phone */
	public static void setPhoneInfo(TextView textView, String phone, String person) {
		String info = "一键拨号";
		String name = emptyToNull(person);
		String number = emptyToNull(phone);
		// Examples: name and phone give "一键拨号（张三 13800000001）". Only a phone gives
		// "一键拨号（13800000001）". Neither gives "一键拨号".
		if (name != null || number != null) {
			info += "（" + (name == null ? "" : name) + (name != null && number != null ? " " : "")
					+ (number == null ? "" : number) + "）";
		}
		textView.setText(info);
	}

	/** 客户姓名 line with the contact person and phone */
	public static void setPhoneInfo2(TextView textView, String phone, String person) {
		String name = emptyToNull(person);
		String number = emptyToNull(phone);
		// With no name this reads "客户姓名:暂无". The phone part is left out when the phone is missing.
		String info = "客户姓名:" + (name == null ? "暂无" : name);
		if (number != null) {
			info += "  电话:" + number;
		}
		textView.setText(info);
	}
}
