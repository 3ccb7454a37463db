/*
 * Paints the drawable as a filled circle by using it as a shader. The picture is scaled to cover
 * the circle's square and centred on the content area.
 */
package com.obtevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture centre-cropped into the largest circle that fits inside
 * its padding.
 */
public class MLRoundedImageView extends ImageView {

	public MLRoundedImageView(Context context) {
		super(context);
	}

	public MLRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Draws nothing if there is no drawable or the padding leaves no room. Here super.onDraw
		// is never called, so the default image drawing is replaced.
		if (drawable == null || w <= 0 || h <= 0) {
			return;
		}
		int size = Math.min(w, h);
		Bitmap bitmap = null;
		// A BitmapDrawable with no bitmap also falls through to the painted copy below.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		if (bitmap == null) {
			// Other drawables are first painted into a square bitmap.
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// The drawable's bounds are saved and restored, so this temporary painting does not
			// move it when it is drawn elsewhere.
			Rect oldBounds = drawable.copyBounds();
			drawable.setBounds(0, 0, size, size);
			drawable.draw(new Canvas(bitmap));
			drawable.setBounds(oldBounds);
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// The larger ratio makes the picture cover the square. For example, a 200x100 bitmap in a
		// 100-pixel circle gets max(0.5, 1) = 1. It stays 200x100, and 50 pixels are cut off each
		// side.
		float scale = Math.max(size / (float) bitmap.getWidth(),
				size / (float) bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Moves the scaled picture so its centre sits on the circle's centre.
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
				cy - bitmap.getHeight() * scale / 2f);
		// With CLAMP, any spot outside the picture repeats its edge pixels. The covering scale
		// keeps the circle inside the picture anyway.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, paint);
	}
}
