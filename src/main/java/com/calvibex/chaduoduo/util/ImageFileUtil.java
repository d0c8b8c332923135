package com.calvibex.chaduoduo.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class ImageFileUtil {

	/** shows the picture in the next free view and adds its path to the upload list */
	public static void addPhote(Bitmap bitmap, String path, List<ImageView> images, List<String> paths) {
		// The slot is the number of paths so far. This throws once paths reach images.size(), so
		// both lists must grow together.
		ImageView imageView = images.get(paths.size());
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
		paths.add(path);
	}
}
