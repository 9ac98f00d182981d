package com.valbelix.xueba.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows one bitmap fitted to the view (the base matrix) and zoomed and panned on
 * top of that (the supplementary matrix). Subclasses hear every zoom (onZoom) and every shift
 * (onScroll) of the image.
 */
public abstract class ImageViewTouchBase extends ImageView {

	/** The fitted bitmap, as the view was laid out. */
	protected Matrix baseMatrix = new Matrix();
	/** Zoom and pan on top of the base matrix. */
	protected Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];

	/** The bitmap shown, or null. */
	protected Bitmap displayedBitmap;

	private int viewWidth = -1;
	private int viewHeight = -1;
	private float maxZoom = 1F;

	protected final Handler handler = new Handler();
	/** Set when a bitmap arrives before the view has a size; run on the next layout. */
	private Runnable onLayoutRunnable = null;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = right - left;
		viewHeight = bottom - top;
		Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}
		if (displayedBitmap != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows a bitmap (null clears the view) fitted to the view; resetSupp also drops the zoom and
	 * pan. Before the view has a size, this waits for its layout.
	 */
	public void setBitmap(final Bitmap bitmap, final boolean resetSupp) {
		if (getWidth() <= 0) {
			onLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setBitmap(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null) {
			getProperBaseMatrix(bitmap, baseMatrix);
		} else {
			baseMatrix.reset();
		}
		super.setImageBitmap(bitmap);
		displayedBitmap = bitmap;
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		maxZoom = maxZoom();
	}

	public void clear() {
		setBitmap(null, true);
	}

	/**
	 * Centres the image along the chosen axes when it is smaller than the view, otherwise moves it
	 * so that it leaves no gap at the edges.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (displayedBitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, displayedBitmap.getWidth(), displayedBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int h = getHeight();
			if (height < h) {
				deltaY = (h - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < h) {
				deltaY = h - rect.bottom;
			}
		}
		if (horizontal) {
			int w = getWidth();
			if (width < w) {
				deltaX = (w - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < w) {
				deltaX = w - rect.right;
			}
		}
		onScroll(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/** The zoom on top of the fitted image; 1 means not zoomed. */
	protected float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/** Fits the bitmap into the view, centred, at most doubled. */
	private void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
		float w = getWidth();
		float h = getHeight();
		float bw = bitmap.getWidth();
		float bh = bitmap.getHeight();
		matrix.reset();
		float scale = Math.min(Math.min(w / bw, 2.0F), Math.min(h / bh, 2.0F));
		matrix.postScale(scale, scale);
		matrix.postTranslate((w - bw * scale) / 2F, (h - bh * scale) / 2F);
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/** Up to four times the size at which one bitmap pixel covers one screen pixel. */
	private float maxZoom() {
		if (displayedBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			return 1F;
		}
		float fw = (float) displayedBitmap.getWidth() / viewWidth;
		float fh = (float) displayedBitmap.getHeight() / viewHeight;
		return Math.max(fw, fh) * 4;
	}

	/** Zooms to scale around the point (centerX, centerY) of the view. */
	protected void onZoom(float scale, float centerX, float centerY) {
		if (scale > maxZoom) {
			scale = maxZoom;
		}
		float deltaScale = scale / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** Zooms to scale around a point of the view, step by step over durationMs. */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				onZoom(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					handler.post(this);
				}
			}
		});
	}

	/** Shifts the image by (dx, dy) on top of the fitted position. */
	protected void onScroll(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
	}

	protected void panBy(int dx, int dy) {
		onScroll(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
}
