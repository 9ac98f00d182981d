/*
 * An image view that draws crop highlights on top of the bitmap and lets the user pick, move or
 * resize them. On layout, zoom and scroll, each highlight's matrix is kept in step with the image
 * matrix and recomputed. Touch handling reads saving and multiSelect through
 * CropImageActivity.instance. In multi-select mode a touch focuses one highlight and its release
 * commits it as the activity's crop. Otherwise a drag moves or resizes the touched highlight.
 * After a gesture, zoomToHighlight and center keep the crop region in view.
 */
package com.valbelix.xueba.view.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropImageView extends ImageViewTouchBase {
	/**
	 * The last touch position; each move passes the change since the previous event, so the motion
	 * is incremental.
	 */
	float downX;
	float downY;
	/**
	 * The hit code from getHit on ACTION_DOWN. It is passed to handleMotion on each move.
	 */
	int handleType;

	public ArrayList cropHighlights;
	CropHighlight activeHighlight;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		cropHighlights = new ArrayList();
		activeHighlight = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bot) {
		super.onLayout(changed, left, top, right, bot);
		// Before a bitmap is set there is no image matrix to sync with, so the highlights are left
		// alone.
		if (displayedBitmap == null)
			return;

		for (Object highlightObject : cropHighlights) {
			CropHighlight highlight = (CropHighlight) highlightObject;
			highlight.matrix.set(getImageMatrix());
			highlight.update();
			// A focused highlight is zoomed into view again after each layout pass.
			if (highlight.focused) {
				zoomToHighlight(highlight);
			}
		}
	}

	@Override
	protected void onZoom(float scale, float centerX, float centerY) {
		super.onZoom(scale, centerX, centerY);
		for (Object o: cropHighlights) {
			CropHighlight highlight = (CropHighlight) o;
			highlight.matrix.set(getImageMatrix());
			highlight.update();
		}
	}

	@Override
	protected void onScroll(float distanceX, float distanceY) {
		super.onScroll(distanceX, distanceY);
		for (int i = 0; i < cropHighlights.size(); ++i) {
			CropHighlight highlight = (CropHighlight) cropHighlights.get(i);
			// Highlights follow a scroll by the same translation instead of being reset from
			// getImageMatrix.
			highlight.matrix.postTranslate(distanceX, distanceY);
			highlight.update();
		}
	}

	private void selectHighlight(MotionEvent event) {
		// Deselect all the highlights before selecting just one.
		for (int j = 0; j < cropHighlights.size(); ++j) {
			CropHighlight highlight = (CropHighlight) cropHighlights.get(j);
			highlight.setFocus(false);
			highlight.update();
		}

		// Only the first highlight hit, in list order, gets focus; a getHit result of 1 means it
		// was missed.
		for (int i = 0; i < cropHighlights.size(); ++i) {
			CropHighlight highlight = (CropHighlight) cropHighlights.get(i);
			int mode = highlight.getHit(event.getX(), event.getY());
			if (mode == 1) {
				// Not hit; keep looking at the next highlight.
				continue;
			}

			if (!highlight.hasFocus()) {
				highlight.setFocus(true);
				highlight.update();
			}

			break;
		}

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CropImageActivity cropImageActivity = (CropImageActivity) CropImageActivity.instance;
		// While a save is running, touches are not consumed, so the crop cannot change under it.
		if (cropImageActivity.saving) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (cropImageActivity.multiSelect) {
				selectHighlight(event);
			} else {
				for (int i = 0; i < cropHighlights.size(); i++) {
					CropHighlight highlight = (CropHighlight) cropHighlights
							.get(i);
					int mode = highlight.getHit(event.getX(), event.getY());
					if (mode != 1) {
						handleType = mode;
						activeHighlight = highlight;
						downX = event.getX();
						downY = event.getY();

						// A hit code of 32 puts the highlight in Move mode; any other hit except 1
						// puts it in Grow mode.
						if (handleType == 32) {
							activeHighlight
									.setMode(CropHighlight.HighlightMode.Move);
						} else {
							activeHighlight
									.setMode(CropHighlight.HighlightMode.Grow);
						}
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (cropImageActivity.multiSelect) {
				// The first focused highlight becomes the activity's crop. All the others are
				// hidden and multi-select ends. Returning early skips the re-centering done below.
				for (int i = 0; i < cropHighlights.size(); i++) {
					CropHighlight highlight = (CropHighlight) cropHighlights
							.get(i);
					if (highlight.hasFocus()) {
						cropImageActivity.cropHighlight = highlight;
						for (int j = 0; j < cropHighlights.size(); j++) {
							if (j == i) {
								continue;
							}

							((CropHighlight) cropHighlights.get(j)).setHidden(true);
						}
						zoomToHighlight(highlight);
						((CropImageActivity) CropImageActivity.instance).multiSelect = false;
						return true;
					}
				}
			} else {
				if (activeHighlight != null) {
					zoomToHighlight(activeHighlight);
					activeHighlight
							.setMode(CropHighlight.HighlightMode.None);
				}
			}
			activeHighlight = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (cropImageActivity.multiSelect) {
				selectHighlight(event);
			} else {
				if (activeHighlight != null) {
					// A drag from (100,100) to (110,95) passes a change of (10,-5). Then the down
					// point moves to (110,95).
					activeHighlight.handleMotion(handleType, event
							.getX() - downX, event.getY() - downY);
					downX = event.getX();
					downY = event.getY();
				}
			}
			break;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The image is re-centred after every release. During a move, it is re-centred only
			// when the view is not zoomed (scale 1).
			center(true, true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (getScale() == 1F) {
				center(true, true);
			}
			break;
		}

		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	private void centerOnHighlight(CropHighlight highlight) {
		final Rect drawRect = highlight.drawRect;
		// Each axis pans by whichever edge of the highlight is outside the view, with the left/top
		// edge checked first. If the highlight's left edge is at -30 while the view's left is 0,
		// panDeltaX1 is 30 and the view pans 30 right.
		int panDeltaX1 = Math.max(0, getLeft() - drawRect.left);
		int panDeltaX2 = Math.min(0, getRight() - drawRect.right);

		int panDeltaY1 = Math.max(0, getTop() - drawRect.top);
		int panDeltaY2 = Math.min(0, getBottom() - drawRect.bottom);

		int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
		int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;
		if (panDeltaX != 0 || panDeltaY != 0) {
			panBy(panDeltaX, panDeltaY);
		}
	}

	private void zoomToHighlight(CropHighlight highlight) {
		final Rect r = highlight.drawRect;
		final float width = r.width();
		final float height = r.height();

		final float heightPercentage = 0.6f;
		// The target scale makes the highlight fill 60% of the tighter view dimension, but never
		// less than 1. A 1000x800 view with a 500x400 highlight at scale 1 gives min(1.2, 1.2) =
		// 1.2.
		float scale = Math.max(1f, Math.min(((getWidth() + 0) / width * heightPercentage),
				((getHeight() + 0) / height * heightPercentage)) * getScale());

		// The zoom runs only when the target differs by more than 10% of itself. In the example,
		// |1.2-1|/1.2 is about 0.17, so zoomTo is called around the highlight centre mapped into
		// view coordinates.
		if (Math.abs(scale - getScale()) / scale > 0.1) {
			float targetX = highlight.imageRect.centerX();
			float targetY = highlight.imageRect.centerY();
			float[] coords = new float[] { targetX, targetY };
			getImageMatrix().mapPoints(coords);
			targetX = coords[0];
			targetY = coords[1];
			zoomTo(scale, targetX, targetY, 300F);
		}
		centerOnHighlight(highlight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < cropHighlights.size(); ++i) {
			CropHighlight highlight = (CropHighlight) cropHighlights.get(i);
			highlight.draw(canvas);
		}
	}

	public void addHighlight(CropHighlight h) {
		cropHighlights.add(h);
		invalidate();
	}

	public void removeHighlight(CropHighlight highlight) {
		// The view is redrawn even when the highlight was not in the list.
		if (cropHighlights.contains(highlight)) {
			cropHighlights.remove(highlight);
		}
		invalidate();
	}

}
