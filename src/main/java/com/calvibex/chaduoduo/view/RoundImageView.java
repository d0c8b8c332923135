/*
 * Draws the view's picture as a circle centred in the view, scaled to cover it and cropped to it.
 * Up to two stroked rings are drawn around the circle, using styled attributes read once in the
 * constructor. The picture's radius shrinks by one border thickness for each ring whose color is
 * non-zero, so the rings stay inside the smaller side of the view.
 */
package com.calvibex.chaduoduo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvibex.chaduoduo.R;

/**
 * 圆形图片，可带内外两圈边框（border_thickness、border_inside_color、border_outside_color）。
 * 边框颜色为0时不画该圈。
 */
public class RoundImageView extends ImageView {

	private int borderThickness = 0;
	private int borderInsideColor = 0;
	private int borderOutsideColor = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomAttributes(context, attrs);
	}

	private void setCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		// Thickness is read in pixels. Both colors default to 0, and a color of 0 means that ring
		// is not drawn.
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		borderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		borderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// This method never calls the super class, so with no drawable or an unsized view nothing
		// at all is drawn.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap = getBitmap(drawable);
		if (bitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		int rings = (borderInsideColor != 0 ? 1 : 0) + (borderOutsideColor != 0 ? 1 : 0);
		// Example: in a 100x80 view with both colors set and a thickness of 5, the radius is 80/2
		// - 2*5 = 30. With neither color set it stays 40, whatever the thickness.
		float radius = Math.min(getWidth(), getHeight()) / 2f - rings * borderThickness;
		if (radius <= 0) {
			return;
		}

		// 图片按中心裁剪后填满圆
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
		// The shader is removed so the rings below are drawn in plain color.
		paint.setShader(null);

		// 内圈紧贴图片，外圈在内圈之外
		if (borderThickness > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderThickness);
			// A stroke is centred on its radius, so moving half a thickness out puts the first
			// ring drawn just outside the picture. The next ring moves a full thickness further
			// out.
			float ringRadius = radius + borderThickness / 2f;
			if (borderInsideColor != 0) {
				paint.setColor(borderInsideColor);
				canvas.drawCircle(cx, cy, ringRadius, paint);
				// When only the outside color is set, that ring takes this first position.
				ringRadius += borderThickness;
			}
			if (borderOutsideColor != 0) {
				paint.setColor(borderOutsideColor);
				canvas.drawCircle(cx, cy, ringRadius, paint);
			}
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// A recycled bitmap counts as missing, so onDraw draws nothing.
			return bitmap == null || bitmap.isRecycled() ? null : bitmap;
		}
		// Other drawables are rendered into a new bitmap at their intrinsic size, or at the view
		// size when they report none. This happens on every draw.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
