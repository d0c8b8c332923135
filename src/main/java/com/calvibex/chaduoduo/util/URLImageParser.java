/*
 * Serves as the image getter for Html text. Each image source gets a placeholder drawable at once,
 * while the image loader fetches the picture in the background. When loading completes, the real
 * bitmap is put inside that same placeholder and resized. The text view is then given its own text
 * again, so the new size is laid out.
 */
package com.calvibex.chaduoduo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Images of Html text: a grey box at once, the picture once it has loaded.
 */
public class URLImageParser implements Html.ImageGetter {
	private TextView container;

	public URLImageParser(TextView container) {
		this.container = container;
	}

	@Override
	public Drawable getDrawable(String source) {
		final URLDrawable urlDrawable = new URLDrawable();
		ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				int width = loadedImage.getWidth();
				int height = loadedImage.getHeight();
				// The usable width is the view width minus its horizontal padding. Before the view
				// is measured this is 0 or less, and the picture keeps its size. Example: a
				// 1000x600 picture in 500 px becomes 500x300, since 600*500/1000 = 300.
				int maxWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
				// a picture wider than the text is scaled down to its width
				if (maxWidth > 0 && width > maxWidth) {
					height = height * maxWidth / width;
					width = maxWidth;
				}
				Drawable drawable = new BitmapDrawable(container.getResources(), loadedImage);
				drawable.setBounds(0, 0, width, height);
				// The placeholder object the text already holds is reused, so only its inner
				// drawable and bounds change.
				urlDrawable.drawable = drawable;
				urlDrawable.setBounds(0, 0, width, height);
				// setting the text again lays it out with the new size
				container.setText(container.getText());
			}
		});
		return urlDrawable;
	}

	private static class URLDrawable extends Drawable {
		Drawable drawable;

		URLDrawable() {
			// Until the picture arrives, a light grey 100x100 box shows. Both bounds are set
			// because draw only passes through to the inner drawable.
			drawable = new ColorDrawable(Color.LTGRAY);
			drawable.setBounds(0, 0, 100, 100);
			setBounds(0, 0, 100, 100);
		}

		@Override
		public void draw(Canvas canvas) {
			drawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
