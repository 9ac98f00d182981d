/*
 * A slide-to-confirm control: the user drags a button along the track, and releasing it past the
 * right end reports completion. On ACTION_DOWN it records the button's starting position and the
 * sizes, and accepts the gesture only if the press lands on the button. Moves reposition the
 * button from the touch x, and onLayout repeats that positioning while dragging so a relayout does
 * not undo it. A release partway along starts a Scroller, and computeScroll steps the button back
 * frame by frame. The int state field links these steps: 1 idle, 2 dragging, 3 past the end, 5
 * scrolling back.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;

public class SlideView extends RelativeLayout {

	public interface OnSlideListener {
		void onSlideComplete();
		void onSlide(int position);
	}

    /**
     * Shapes the scroll-back animation. It is created once and shared by every instance.
     */
    private static final Interpolator SCROLL_INTERPOLATOR = new EaseOutQuartInterpolator();
    private OnSlideListener listener;

	private Scroller scroller;
	/**
	 * In Android's pattern form this waits 100 ms and then vibrates for 80 ms. It is passed with
	 * repeat -1, so it plays once.
	 */
	private static final long[] VIBRATE_PATTERN = { 100, 80 };
	
	private Vibrator vibrator;
	private ImageView startButton;
	private GradientView textView;

	/**
	 * Captured on each ACTION_DOWN: the button's left and top at the press, plus the sizes that
	 * every later layout call uses.
	 */
	private int originLeft, originTop;
	private int containerWidth, buttonWidth, buttonHeight;
	// 1 idle, 2 dragging, 3 dragged past the end, 5 scrolling back
	int state = 1;
	/**
	 * Last touch x in this view's coordinates. updateSlide, releaseSlide and onLayout all derive
	 * the button offset from it.
	 */
	int touchX = 0;

	public SlideView(Context context) {
		super(context);
		init(context, null);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public void setOnSlideListener(OnSlideListener l) {
		listener = l;
	}

	private void init(Context context, AttributeSet attrs) {
		scroller = new Scroller(context, SCROLL_INTERPOLATOR);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		View rootView = LayoutInflater.from(context).inflate(
				R.layout.widget_slide_view, this);
		startButton = (ImageView) rootView.findViewById(R.id.slide_btn_start);
		textView = (GradientView) rootView.findViewById(R.id.slide_text);

		// attrs is null only from the one-argument constructor. The text is read from the
		// gradient_view styleable, and the TypedArray is recycled afterwards.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.gradient_view);
			if (a != null) {
				String text = a.getString(R.styleable.gradient_view_gradient_text);
				setText(text);
				a.recycle();
			}
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setText(int resid) {
		textView.setText(resid);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		final int action = event.getAction();
		final int x = (int) event.getX();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Logger.info("SlideView", "=============ACTION_DOWN============");
			touchX = (int) event.getX();
			originLeft = startButton.getLeft();
			originTop = startButton.getTop();
			// Sizes are re-read on every press, so they follow any layout change between gestures.
			containerWidth = getMeasuredWidth();
			buttonWidth = startButton.getMeasuredWidth();
			buttonHeight = startButton.getMeasuredHeight();

			// Returning false tells Android this view does not want the rest of the gesture.
			result = checkActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			updateSlide();
			break;
		case MotionEvent.ACTION_UP:
			Logger.info("SlideView", "=============ACTION_UP============");
			releaseSlide();
			break;
		default:
			result = super.onTouchEvent(event);
			break;
		}

		return result;
	}

	private void updateSlide() {
		// distance is the button's offset from its origin. For example, touchX 150 with
		// buttonWidth 60 gives 120.
		int distance = touchX - buttonWidth / 2;
		// An offset left of the origin clamps the button to its start position.
		if (distance <= 0) {
			startButton.layout(originLeft, originTop, buttonWidth + originLeft,
					originTop + buttonHeight);
		} else if (distance + buttonWidth > containerWidth) {
			if (state == 2) {
				state = 3;
				vibrate();
			}
		} else {
			if (state == 3)
				state = 2;
			startButton.layout(distance + originLeft, originTop, distance
					+ originLeft + buttonWidth, originTop + buttonHeight);
		}
		// The listener receives the raw offset, which may be negative or beyond the track.
		if (listener != null) {
			listener.onSlide(distance);
		}
	}

	@Override
	public void computeScroll() {
		// Runs only while scrolling back. Each frame places the button at the Scroller's x and
		// posts another invalidate to be called again. Once x equals originLeft, the button is
		// snapped there and the state returns to idle.
		if (state == 5) {
			scroller.computeScrollOffset();
			int currX = scroller.getCurrX();
			if (currX != originLeft) {
				startButton.layout(currX, originTop, currX + buttonWidth,
						originTop + buttonHeight);
				postInvalidate();
				return;
			} else {
				scroller.abortAnimation();
				startButton.layout(originLeft, originTop, originLeft
						+ buttonWidth, originTop + buttonHeight);
				state = 1;
			}
		}
		super.computeScroll();
	}

	private void releaseSlide() {
		// With containerWidth 400 and buttonWidth 60: touchX 380 gives distance 350, and 350 + 60
		// > 400, so the slide completes. touchX 200 gives 170 and starts the scroll back. touchX
		// 20 gives -10 and snaps back at once.
		int distance = touchX - buttonWidth / 2;
		if (distance <= 0) {
			state = 1;
			startButton.layout(originLeft, originTop, buttonWidth + originLeft,
					originTop + buttonHeight);
		} else if (distance + buttonWidth > containerWidth) {
			state = 1;
			startButton.layout(originLeft, originTop, buttonWidth + originLeft,
					originTop + buttonHeight);
			if (listener != null) {
				listener.onSlideComplete();
			}
		} else {
			state = STATE_SCROLLING;
			Logger.debug("SlideView", "========startScroll========currentLeft = "
					+ startButton.getLeft() + ",origLeft=" + originLeft);
			// The 200 ms scroll moves x from the current left by (originLeft minus that left), so
			// it ends exactly at originLeft, the value computeScroll waits for.
			scroller.startScroll(startButton.getLeft(), 0, originLeft
					- startButton.getLeft(), 0, 200);
			postInvalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Logger.debug("SlideView", "========onLayout========");
		// super.onLayout puts children back at their layout positions, so during a drag the
		// position is reapplied from touchX. Past the end, the button is pinned with its right
		// edge at originLeft plus containerWidth.
		if (state == 2 || state == 3) {
			int distance = touchX - buttonWidth / 2;
			if (distance <= 0) {
				startButton.layout(originLeft, originTop, buttonWidth
						+ originLeft, originTop + buttonHeight);
			} else if (distance + buttonWidth > containerWidth) {
				startButton.layout(originLeft + containerWidth - buttonWidth,
						originTop, originLeft + containerWidth, originTop
								+ buttonHeight);
			} else {
				startButton.layout(distance + originLeft, originTop, distance
						+ originLeft + buttonWidth, originTop + buttonHeight);
			}
		}

	}

	private boolean checkActionDown(MotionEvent event) {
		boolean result;
		Logger.debug("SlideView", "===============isActionDown================");
		// A press during the scroll back is refused. Otherwise, only a press inside the button's
		// hit rectangle starts a drag, with a vibration.
		if (state != STATE_SCROLLING) {
			Rect rect = new Rect();
			startButton.getHitRect(rect);
			if (rect.contains((int) event.getX(), (int) event.getY())) {
				state = 2;
				vibrate();
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	private void vibrate() {
		vibrator.vibrate(VIBRATE_PATTERN, -1);
	}

	/**
	 * The scroll-back value of state, 5 in the state comment.
	 */
	private static final int STATE_SCROLLING = 5;
}
