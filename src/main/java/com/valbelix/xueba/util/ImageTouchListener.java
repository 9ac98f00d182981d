package com.valbelix.xueba.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Drag with one finger and pinch-zoom with two on an ImageView drawn through its image matrix.
 * The image never gets smaller than it was first fitted (setImageInfo); letting go below that
 * size puts it back to the fitted position.
 */
public class ImageTouchListener implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private int mode = NONE;
	private float oldDistance = 1f;

	private int yOffset;
	private int screenWidth;
	private int screenHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private float fitScale = 1f;

	/**
	 * The fitted state: the bitmap scaled by scale and moved down by yOffset.
	 */
	public void setImageInfo(int yOffset, int screenWidth, int screenHeight, int bitmapWidth,
			int bitmapHeight, float scale) {
		this.yOffset = yOffset;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		this.fitScale = scale;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = distance(event);
			if (oldDistance > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDistance = distance(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					float factor = newDistance / oldDistance;
					float current = currentScale(savedMatrix);
					// Zooming in stops at MAX_ZOOM times the fitted size.
					if (current * factor > fitScale * MAX_ZOOM) {
						factor = fitScale * MAX_ZOOM / current;
					}
					matrix.postScale(factor, factor, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (currentScale(matrix) < fitScale) {
				matrix.reset();
				matrix.postScale(fitScale, fitScale);
				matrix.postTranslate(0, yOffset);
			} else {
				keepOnScreen();
			}
			mode = NONE;
			break;
		default:
			break;
		}
		view.setImageMatrix(matrix);
		return true;
	}

	/**
	 * Moves the image back so that it covers the screen where it is big enough to, and is
	 * centred where it is not.
	 */
	private void keepOnScreen() {
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float width = bitmapWidth * scale;
		float height = bitmapHeight * scale;
		float left = values[Matrix.MTRANS_X];
		float top = values[Matrix.MTRANS_Y];
		float dx = 0;
		float dy = 0;
		if (width <= screenWidth) {
			dx = (screenWidth - width) / 2 - left;
		} else if (left > 0) {
			dx = -left;
		} else if (left + width < screenWidth) {
			dx = screenWidth - (left + width);
		}
		if (height <= screenHeight) {
			dy = (screenHeight - height) / 2 - top;
		} else if (top > 0) {
			dy = -top;
		} else if (top + height < screenHeight) {
			dy = screenHeight - (top + height);
		}
		matrix.postTranslate(dx, dy);
	}

	private static float currentScale(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
