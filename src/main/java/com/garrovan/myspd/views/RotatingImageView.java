/*
 * Draws a bitmap turned against a bearing. setBearing stores the angle and invalidates, and onDraw
 * rebuilds the rotation from it on each draw.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatingImageView extends ImageView implements IRotatingView {

	private float bearing;

	private final Bitmap bitmap;
	private final Paint paint;
	private final Matrix matrix;

	private final int dx;
	private final int dy;

	public RotatingImageView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// The view's drawable must be a BitmapDrawable or this cast throws; the bitmap and its
		// centre are taken once here.
		bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
		paint = new Paint();
		matrix = new Matrix();
		dx = bitmap.getWidth() / 2;
		dy = bitmap.getHeight() / 2;
	}

	@Override
	public void setBearing(float pBearing) {
		bearing = pBearing;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		// The angle is negated so the image turns the opposite way to the bearing, about the
		// bitmap centre; a bearing of 90 turns it 90 degrees counter-clockwise.
		matrix.setRotate(-bearing, dx, dy);
		pCanvas.drawBitmap(bitmap, matrix, paint);
	}

}
