package com.valbelix.xueba.view.cropimage;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle drawn over the image of a CropImageView. cropRect is kept in bitmap
 * coordinates; matrix (the view's image matrix) maps it to drawRect on screen. The user moves it
 * by dragging inside and resizes it by dragging an edge; it never leaves imageRect.
 */
public class CropHighlight {

	public enum HighlightMode {
		None, Move, Grow
	}

	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 1 << 1;
	public static final int GROW_RIGHT_EDGE = 1 << 2;
	public static final int GROW_TOP_EDGE = 1 << 3;
	public static final int GROW_BOTTOM_EDGE = 1 << 4;
	public static final int MOVE = 1 << 5;

	/** Distance in pixels within which a touch counts as on an edge. */
	private static final float HYSTERESIS = 20F;
	/** Smallest width of the crop rectangle, in bitmap pixels. */
	private static final float MIN_SIZE = 25F;

	/** The view showing the image. */
	private final View context;

	public Matrix matrix;
	/** The crop rectangle on screen. */
	public Rect drawRect;
	/** The bitmap bounds. */
	public RectF imageRect;
	/** The crop rectangle in bitmap coordinates. */
	public RectF cropRect;
	public boolean focused;
	private boolean hidden;

	private HighlightMode mode = HighlightMode.None;
	private boolean maintainAspectRatio;
	private float initialAspectRatio;

	private final Paint focusPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Paint handlePaint = new Paint();

	public CropHighlight(View context) {
		this.context = context;
	}

	/**
	 * @param m the image matrix of the view
	 * @param imageRect the bitmap bounds
	 * @param cropRect the starting crop rectangle, in bitmap coordinates
	 * @param maintainAspectRatio whether resizing keeps the starting aspect ratio
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
		this.matrix = new Matrix(m);
		this.cropRect = cropRect;
		this.imageRect = new RectF(imageRect);
		this.maintainAspectRatio = maintainAspectRatio;
		this.initialAspectRatio = cropRect.width() / cropRect.height();
		this.drawRect = computeLayout();

		focusPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		handlePaint.setColor(0xFFFF8A00);
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setAntiAlias(true);
		mode = HighlightMode.None;
	}

	public boolean hasFocus() {
		return focused;
	}

	public void setFocus(boolean focus) {
		focused = focus;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setMode(HighlightMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			context.invalidate();
		}
	}

	/** Recomputes drawRect after the matrix or the crop rectangle changed. */
	public void update() {
		drawRect = computeLayout();
	}

	/**
	 * A focused highlight dims everything outside itself and shows an orange outline, plus the
	 * edge handles while it is being resized; otherwise only a black outline is drawn.
	 */
	public void draw(Canvas canvas) {
		if (hidden) {
			return;
		}
		if (!hasFocus()) {
			outlinePaint.setColor(0xFF000000);
			canvas.drawRect(drawRect, outlinePaint);
			return;
		}
		Rect view = new Rect();
		context.getDrawingRect(view);
		Paint dim = focusPaint;
		canvas.drawRect(view.left, view.top, view.right, drawRect.top, dim);
		canvas.drawRect(view.left, drawRect.bottom, view.right, view.bottom, dim);
		canvas.drawRect(view.left, drawRect.top, drawRect.left, drawRect.bottom, dim);
		canvas.drawRect(drawRect.right, drawRect.top, view.right, drawRect.bottom, dim);

		outlinePaint.setColor(0xFFFF8A00);
		canvas.drawRect(drawRect, outlinePaint);

		if (mode == HighlightMode.Grow) {
			float radius = 8F * context.getResources().getDisplayMetrics().density;
			float xMiddle = drawRect.left + drawRect.width() / 2F;
			float yMiddle = drawRect.top + drawRect.height() / 2F;
			canvas.drawCircle(drawRect.left, yMiddle, radius, handlePaint);
			canvas.drawCircle(drawRect.right, yMiddle, radius, handlePaint);
			canvas.drawCircle(xMiddle, drawRect.top, radius, handlePaint);
			canvas.drawCircle(xMiddle, drawRect.bottom, radius, handlePaint);
		}
	}

	/**
	 * What a touch at (x, y) of the view would do: a combination of the GROW_*_EDGE flags when
	 * near edges, MOVE inside the rectangle, GROW_NONE elsewhere.
	 */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		int hit = GROW_NONE;
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);

		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
			hit |= GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
			hit |= GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
			hit |= GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
			hit |= GROW_BOTTOM_EDGE;
		}
		if (hit != GROW_NONE) {
			hit &= ~GROW_NONE;
		} else if (r.contains((int) x, (int) y)) {
			hit = MOVE;
		}
		return hit;
	}

	/**
	 * Moves (edge MOVE) or resizes (edge flags from getHit) the rectangle by a finger movement of
	 * (dx, dy) screen pixels.
	 */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) {
			return;
		}
		float xScale = cropRect.width() / r.width();
		float yScale = cropRect.height() / r.height();
		if (edge == MOVE) {
			moveBy(dx * xScale, dy * yScale);
		} else {
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			float xDelta = dx * xScale;
			float yDelta = dy * yScale;
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
					(((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		// keep it inside the image
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right),
				Math.min(0, imageRect.bottom - cropRect.bottom));
		drawRect = computeLayout();
		context.invalidate();
	}

	/** Grows (or shrinks) the rectangle by dx on the left and right, dy on the top and bottom. */
	private void growBy(float dx, float dy) {
		if (maintainAspectRatio) {
			if (dx != 0) {
				dy = dx / initialAspectRatio;
			} else if (dy != 0) {
				dx = dy * initialAspectRatio;
			}
		}
		RectF r = new RectF(cropRect);
		if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
			dx = (imageRect.width() - r.width()) / 2F;
			if (maintainAspectRatio) {
				dy = dx / initialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
			dy = (imageRect.height() - r.height()) / 2F;
			if (maintainAspectRatio) {
				dx = dy * initialAspectRatio;
			}
		}
		r.inset(-dx, -dy);

		if (r.width() < MIN_SIZE) {
			r.inset(-(MIN_SIZE - r.width()) / 2F, 0F);
		}
		float heightCap = maintainAspectRatio ? (MIN_SIZE / initialAspectRatio) : MIN_SIZE;
		if (r.height() < heightCap) {
			r.inset(0F, -(heightCap - r.height()) / 2F);
		}

		if (r.left < imageRect.left) {
			r.offset(imageRect.left - r.left, 0F);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0);
		}
		if (r.top < imageRect.top) {
			r.offset(0F, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0F, -(r.bottom - imageRect.bottom));
		}

		cropRect.set(r);
		drawRect = computeLayout();
		context.invalidate();
	}

	/** The crop rectangle in bitmap pixels. */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	private Rect computeLayout() {
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
