/*
 * Keeps two matrices for the ImageView: baseMatrix fits the drawable into the view and is rebuilt
 * by update() or when the view's size changes, while suppMatrix gathers every pinch, drag and
 * animated zoom on top of it. Each pinch step, drag step and zoom frame goes through
 * checkAndDisplayMatrix, which shifts the image back into bounds, records in scrollEdge which
 * horizontal edges are reached, and then sets the product of both matrices on the view. onTouch
 * passes every event to the scale detector before the gesture detector, and the drag handler reads
 * scrollEdge to decide whether the parent may take the swipe.
 */
package com.valbelix.xueba.view.imagebrowser;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the image is fitted to the view, pinching zooms it, a double tap
 * steps through three zoom levels, and a zoomed image can be dragged. While the image is not
 * zoomed, or is dragged against its edge, the parent (a ViewPager) keeps its swipes. Taps and long
 * presses go to the listeners set here.
 */
public class ImageAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * A single tap on the view; x and y are the tapped point as fractions of the shown image
	 * (0..1 inside it).
	 */
	public interface OnImageTapListener {
		void onImageTap(View view, float x, float y);
	}

	/**
	 * Zoom levels of suppMatrix relative to the fitted image, and the zoom animation length in
	 * milliseconds.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;
	private static final int ZOOM_DURATION = 200;

	/**
	 * Which horizontal edges of the image lie on the view's edges: BOTH when the image is no wider
	 * than the view, NONE when it overhangs both sides.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView imageView;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];

	/**
	 * Starts at BOTH so that an unzoomed image leaves horizontal swipes to the parent.
	 */
	private int scrollEdge = EDGE_BOTH;
	/**
	 * The size the base matrix was fitted for, compared in onGlobalLayout.
	 */
	private int viewWidth, viewHeight;
	/**
	 * The running double-tap or spring-back zoom, or null; it is cancelled before any new zoom, so
	 * two animations never scale the matrix at once.
	 */
	private ValueAnimator zoomAnimator;

	private OnImageTapListener tapListener;
	private View.OnLongClickListener longClickListener;

	public ImageAttacher(ImageView view) {
		this.imageView = view;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		// The layout listener is dropped on detach and added again on attach; removing it first
		// keeps it from being registered twice.
		imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				ViewTreeObserver observer = v.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(ImageAttacher.this);
				observer.addOnGlobalLayoutListener(ImageAttacher.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(ImageAttacher.this);
			}
		});
		// Without the MATRIX scale type the ImageView would ignore the matrices set here.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(view.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						// One NaN or infinite factor would spoil suppMatrix for good, so such a
						// step is skipped.
						if (Float.isNaN(factor) || Float.isInfinite(factor)) {
							return false;
						}
						float scale = getScale();
						// The check uses the scale before the step: at 3.0 a factor of 1.1 is
						// dropped but 0.9 is applied, and at 0.5 only factors above 1 pass.
						if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE / 2 || factor > 1f)) {
							suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
							checkAndDisplayMatrix();
						}
						return true;
					}
				});

		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// During a pinch the fingers' movement belongs to the scale detector.
				if (scaleDetector.isInProgress()) {
					return false;
				}
				// The distances are the previous position minus the current one, so they are
				// negated to make the image follow the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplayMatrix();
				// At the image's edge a further swipe that way belongs to the parent
				if (scrollEdge == EDGE_BOTH
						|| (scrollEdge == EDGE_LEFT && distanceX < 0)
						|| (scrollEdge == EDGE_RIGHT && distanceX > 0)) {
					allowParentIntercept(true);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					RectF rect = getDisplayRect();
					float x = e.getX();
					float y = e.getY();
					// Without a usable display rect the raw view coordinates are passed instead of
					// fractions.
					if (rect != null && rect.width() > 0 && rect.height() > 0) {
						x = (x - rect.left) / rect.width();
						y = (y - rect.top) / rect.height();
					}
					tapListener.onImageTap(imageView, x, y);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// At 1.0 a double tap goes to 1.75, at 2.0 to 3.0, and at 3.0 or more back to 1.0,
				// zooming around the tapped point.
				float scale = getScale();
				float target;
				if (scale < MID_SCALE) {
					target = MID_SCALE;
				} else if (scale < MAX_SCALE) {
					target = MAX_SCALE;
				} else {
					target = MIN_SCALE;
				}
				zoomTo(target, e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener != null) {
					longClickListener.onLongClick(imageView);
				}
			}
		});
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.longClickListener = listener;
	}

	public void setOnTapListener(OnImageTapListener listener) {
		this.tapListener = listener;
	}

	/**
	 * Fits the image again: call it after the ImageView has been given a new image.
	 */
	public void update() {
		// Stopping first keeps a running animation from scaling the freshly reset matrix.
		stopZoom();
		updateBaseMatrix(imageView.getDrawable());
	}

	@Override
	public void onGlobalLayout() {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// Layout passes also happen without a size change; refitting then would reset suppMatrix
		// and throw away the user's zoom.
		if (width != viewWidth || height != viewHeight) {
			updateBaseMatrix(imageView.getDrawable());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Not consuming the event leaves an empty view to the usual touch handling.
		if (imageView.getDrawable() == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch freezes any zoom animation so the gesture starts from the current
			// matrix.
			stopZoom();
			// a zoomed image takes the gesture; the parent gets it back at the image's edge
			allowParentIntercept(getScale() <= MIN_SCALE);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, which the parent must not steal.
			allowParentIntercept(false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pinch that ended below the fitted size springs back to 1.0 around the image's
			// centre.
			if (getScale() < MIN_SCALE) {
				RectF rect = getDisplayRect();
				if (rect != null) {
					zoomTo(MIN_SCALE, rect.centerX(), rect.centerY());
				}
			}
			break;
		}
		// The scale detector runs first so that isInProgress is already current when the gesture
		// detector calls onScroll.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private void allowParentIntercept(boolean allow) {
		ViewParent parent = imageView.getParent();
		if (parent != null) {
			// The parent's flag has the opposite sense, hence the negation.
			parent.requestDisallowInterceptTouchEvent(!allow);
		}
	}

	private float getScale() {
		// suppMatrix only ever gets uniform scales and translations, so the X scale is the zoom.
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	private void zoomTo(final float target, final float focusX, final float focusY) {
		stopZoom();
		zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
		zoomAnimator.setDuration(ZOOM_DURATION);
		zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float scale = (Float) animation.getAnimatedValue();
				// The animator yields absolute scales while postScale is relative, so each frame
				// applies the ratio to the current scale; from 1.3 to a frame value of 1.4 that is
				// about 1.077.
				float factor = scale / getScale();
				suppMatrix.postScale(factor, factor, focusX, focusY);
				checkAndDisplayMatrix();
			}
		});
		zoomAnimator.start();
	}

	private void stopZoom() {
		if (zoomAnimator != null) {
			zoomAnimator.cancel();
			zoomAnimator = null;
		}
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		imageView.setImageMatrix(getDrawMatrix());
	}

	/**
	 * Keeps the image on screen: a side smaller than the view is centred, a larger one may not
	 * leave a gap at either edge.
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		int vh = imageView.getHeight();
		// A side exactly as long as the view counts as fitting, so it is centred.
		if (height <= vh) {
			deltaY = (vh - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < vh) {
			deltaY = vh - rect.bottom;
		}

		int vw = imageView.getWidth();
		if (width <= vw) {
			deltaX = (vw - width) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			scrollEdge = EDGE_LEFT;
		} else if (rect.right <= vw) {
			deltaX = vw - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			scrollEdge = EDGE_NONE;
		}
		// Both axes are corrected with one translation after they are checked.
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	/** Fits the drawable into the view, centred, and drops any zoom. */
	private void updateBaseMatrix(Drawable d) {
		viewWidth = imageView.getWidth();
		viewHeight = imageView.getHeight();
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			// A drawable without an intrinsic size reports -1 and keeps the identity base matrix.
			if (dw > 0 && dh > 0) {
				// CENTER keeps the aspect ratio: 2000x1000 into a 1000x1000 view scales by 0.5 and
				// shifts the 1000x500 image down by 250.
				baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, viewWidth, viewHeight),
						Matrix.ScaleToFit.CENTER);
			}
		}
		// With suppMatrix reset the image fits the view again, so both edges count as reached.
		scrollEdge = EDGE_BOTH;
		imageView.setImageMatrix(getDrawMatrix());
	}
}
