/*
 * Wraps the image loader's singleton with two fixed option sets, both caching in memory and on
 * disk, and adds a helper that drops the bitmap a view is showing.
 */
package com.calvibex.chaduoduo.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoadUtil {
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
	// for views that are reused (list rows) or reloaded: the old picture is cleared first
	private static DisplayImageOptions optionsB = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build();

	public static void loadImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public static void loadImageB(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, optionsB);
	}

	/** frees the bitmap the view shows */
	public static void releaseImageViewResouce(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		// The view lets go of the drawable before the bitmap is recycled, so the view is not left
		// holding a recycled bitmap.
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// A drawable of another kind, or a bitmap already recycled, is left as it is.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
