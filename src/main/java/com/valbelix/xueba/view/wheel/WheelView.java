package com.valbelix.xueba.view.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel (like a drum or an odometer digit) showing the items of an
 * AbstractWheelAdapter. The current item sits in the middle; its neighbours show above and below
 * while the wheel turns. A cyclic wheel wraps from the last item to the first. The wheel turns by
 * code (setCurrentItem, scrollToItem) or, while enabled, by dragging it.
 */
public class WheelView extends View {

	/** Items shown when the height is not fixed by the layout. */
	private static final int VISIBLE_ITEMS = 1;
	/** Time to settle on the nearest item after a drag. */
	private static final int SETTLE_TIME = 200;

	private AbstractWheelAdapter viewAdapter;
	private boolean cyclic = false;
	private int currentItem = 0;
	/** Position of the wheel in items; a cyclic wheel may run past the item count. */
	private float position = 0;

	private ValueAnimator animator;
	private boolean scrolling = false;
	private float lastTouchY;

	private int itemHeight = 0;
	private int itemMeasuredWidth = 0;
	/** Item view used to measure the item size. */
	private View measureView;
	/** Unattached parent handed to the adapter, so item views get sensible layout params. */
	private final FrameLayout itemsParent;
	private List<View> itemViews = new ArrayList<View>();
	private List<Integer> itemIndexes = new ArrayList<Integer>();

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsParent = new FrameLayout(context);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		this.viewAdapter = adapter;
		itemViews.clear();
		itemIndexes.clear();
		measureView = null;
		itemHeight = 0;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			setCurrentItem(cyclic ? currentItem : count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.cyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/**
	 * Puts the wheel on an item at once. A cyclic wheel takes any index and wraps it; otherwise
	 * an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			index = wrap(index, count);
		} else if (index < 0 || index >= count) {
			return;
		}
		stopAnimation();
		position = index;
		updateCurrentItem();
		endScrolling();
		invalidate();
	}

	/**
	 * Turns the wheel to an item, over time ms when animated. A cyclic wheel goes the shorter way
	 * round.
	 */
	public void setCurrentItem(int index, boolean animated, int time) {
		int count = getItemsCount();
		if (!animated || count == 0) {
			setCurrentItem(index);
			return;
		}
		float target;
		if (cyclic) {
			index = wrap(index, count);
			float from = position;
			float diff = index - wrap(Math.round(from), count);
			if (diff > count / 2f) {
				diff -= count;
			} else if (diff < -count / 2f) {
				diff += count;
			}
			target = Math.round(from) + diff;
		} else {
			if (index < 0 || index >= count) {
				return;
			}
			target = index;
		}
		animateTo(target, time);
	}

	/**
	 * Turns the wheel from where it stands to the given item position over time ms, passing every
	 * item on the way. On a cyclic wheel a position past the item count makes whole turns first
	 * (from 3, position 14 of 10 items turns 11 items and stops on item 4).
	 */
	public void scrollToItem(int item, int time) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (!cyclic) {
			item = Math.max(0, Math.min(count - 1, item));
		}
		animateTo(item, time);
	}

	private void animateTo(float target, int time) {
		stopAnimation();
		startScrolling();
		animator = ValueAnimator.ofFloat(position, target);
		animator.setDuration(Math.max(0, time));
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				position = (Float) animation.getAnimatedValue();
				updateCurrentItem();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == animation) {
					animator = null;
				}
				if (!canceled) {
					settle();
				}
			}
		});
		animator.start();
	}

	/** Stops a running animation where it is; the scroll it began is finished by the caller. */
	private void stopAnimation() {
		if (animator != null) {
			ValueAnimator running = animator;
			animator = null;
			running.cancel();
		}
	}

	/** Puts the wheel exactly on the nearest item and ends the scroll. */
	private void settle() {
		int count = getItemsCount();
		position = Math.round(position);
		if (cyclic && count > 0) {
			position = wrap((int) position, count);
		}
		updateCurrentItem();
		endScrolling();
		invalidate();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void endScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private void updateCurrentItem() {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int index = Math.round(position);
		index = cyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private static int wrap(int index, int count) {
		int r = index % count;
		return r < 0 ? r + count : r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || itemHeight == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - lastTouchY;
			lastTouchY = event.getY();
			if (dy != 0) {
				stopAnimation();
				startScrolling();
				position -= dy / itemHeight;
				if (!cyclic) {
					position = Math.max(0, Math.min(getItemsCount() - 1, position));
				}
				updateCurrentItem();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling && animator == null) {
				animateTo(Math.round(position), SETTLE_TIME);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** An item view from the adapter, given layout params when it has none. */
	private View getItemView(int index, View convertView) {
		View view = viewAdapter.getItem(index, convertView, itemsParent);
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	private int measureItemHeight(int widthMeasureSpec) {
		if (getItemsCount() == 0) {
			return 0;
		}
		measureView = getItemView(currentItem, measureView);
		ViewGroup.LayoutParams lp = measureView.getLayoutParams();
		int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		if (lp != null && lp.width > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		}
		int heightSpec = lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measureView.measure(widthSpec, heightSpec);
		itemMeasuredWidth = measureView.getMeasuredWidth();
		return measureView.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemHeight = measureItemHeight(widthMeasureSpec);
		int width = resolveSize(itemMeasuredWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()),
				Math.max(height, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (itemHeight <= 0) {
			itemHeight = measureItemHeight(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
			if (itemHeight <= 0) {
				return;
			}
		}
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		if (width <= 0) {
			return;
		}
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float centerTop = getPaddingTop() + (innerHeight - itemHeight) / 2f;
		int range = innerHeight / (2 * itemHeight) + 1;
		int first = (int) Math.floor(position) - range;
		int last = (int) Math.ceil(position) + range;

		// the items in sight, then their views: first the views that showed the same item last
		// time, then the other old views are reused for the remaining items
		List<Integer> indexes = new ArrayList<Integer>();
		List<Integer> slots = new ArrayList<Integer>();
		for (int i = first; i <= last; i++) {
			if (cyclic) {
				slots.add(i);
				if (!indexes.contains(wrap(i, count))) {
					indexes.add(wrap(i, count));
				}
			} else if (i >= 0 && i < count) {
				slots.add(i);
				indexes.add(i);
			}
		}
		View[] views = new View[indexes.size()];
		List<View> spare = new ArrayList<View>();
		for (int k = 0; k < itemIndexes.size(); k++) {
			int at = indexes.indexOf(itemIndexes.get(k));
			if (at >= 0 && views[at] == null) {
				views[at] = itemViews.get(k);
			} else {
				spare.add(itemViews.get(k));
			}
		}
		for (int k = 0; k < views.length; k++) {
			View convertView = views[k] != null ? views[k]
					: (spare.isEmpty() ? null : spare.remove(spare.size() - 1));
			views[k] = getItemView(indexes.get(k), convertView);
			views[k].measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			views[k].layout(0, 0, width, itemHeight);
		}

		canvas.save();
		canvas.clipRect(left, getPaddingTop(), left + width, getPaddingTop() + innerHeight);
		for (int i : slots) {
			View view = views[indexes.indexOf(cyclic ? wrap(i, count) : i)];
			canvas.save();
			canvas.translate(left, centerTop + (i - position) * itemHeight);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
		itemViews = new ArrayList<View>(Arrays.asList(views));
		itemIndexes = indexes;
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		if (scrolling) {
			position = Math.round(position);
			updateCurrentItem();
			endScrolling();
		}
		super.onDetachedFromWindow();
	}
}
