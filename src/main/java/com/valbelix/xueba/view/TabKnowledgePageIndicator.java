/*
 * A horizontally scrolling tab strip bound to a ViewPager. It builds one TabView per adapter page,
 * highlights and scales the selected tab, and centres it with its own timed scroll. setViewPager
 * makes this view the pager's page listener and then populateTabs. Page callbacks are forwarded to
 * an optional outside listener, with onPageSelected also moving the selection. dispatchDraw paints
 * edge shadows wherever more tabs are hidden to the left or right. Only one ScrollRunnable is
 * active at a time, and starting a new scroll or attaching or detaching the view stops the old
 * one.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class TabKnowledgePageIndicator extends HorizontalScrollView implements
		PageIndicator {

	private int tabHeight;
	/**
	 * Shadow width is 24 dp, converted to pixels. The height used for the shadows is the
	 * title_view_height dimension.
	 */
	private int shadowWidth;

	private static final CharSequence EMPTY_TITLE = "";

	private final OnClickListener tabClickListener = new TabKnowledgeClickListener(
			this);

	/**
	 * The only child of this scroll view. It holds the tabs in page order, so child index equals
	 * page position.
	 */
	private final LinearLayout tabContainer;

	ViewPager viewPager;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private int currentPosition;

	private Drawable leftShadow;
	private Drawable rightShadow;

	public TabKnowledgePageIndicator(Context context) {
		this(context, null);
	}

	public TabKnowledgePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		tabContainer = new LinearLayout(context);
		tabContainer.setGravity(Gravity.CENTER);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		leftShadow = context.getResources().getDrawable(
				R.drawable.ic_knowledge_shadow_left);
		rightShadow = context.getResources().getDrawable(
				R.drawable.ic_knowledge_shadow_right);
		tabHeight = (int) context.getResources().getDimension(R.dimen.title_view_height);
		shadowWidth = ToastHelper.dipToPx(context, 24);

	}

	private ScrollRunnable scrollRunnable;

	final void scrollToTab(int position) {
		// Centres the tab. For example, a tab at left 400 and width 100 in a 300-wide strip gives
		// 400 - (300 - 100) / 2 = 300.
		View tabView = tabContainer.getChildAt(position);
		int scrollAmountX = tabView.getLeft()
				- ((getWidth() - tabView.getWidth()) / 2);

		if (scrollRunnable != null) {
			scrollRunnable.stop();
		}
		smoothScrollTo(scrollAmountX, 300, 0);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Any pending scroll is stopped on both attach and detach, so no scroll outlives the
		// window change.
		if (scrollRunnable != null) {
			scrollRunnable.stop();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrollRunnable != null) {
			scrollRunnable.stop();
		}
	}

	private void addTab(int position, CharSequence text) {
		TabView tabView = new TabView(getContext());
		tabView.position = position;
		tabView.setFocusable(true);
		// Every tab shares one click listener, and each tab keeps its page index in position.
		tabView.setOnClickListener(tabClickListener);
		tabView.setTitle(text);

		tabContainer.addView(tabView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int scrollX = getScrollX();
		int containerWidth = tabContainer.getWidth();
		int screenWidth = getMeasuredWidth();
		// The right shadow is drawn while the tabs extend more than 1 px past the visible right
		// edge, and the left one while scrollX exceeds 1 px. Both rectangles are offset by
		// scrollX, so they stay pinned to the visible edges.
		if (Math.abs(containerWidth - (screenWidth + scrollX)) > 1) {
			Rect rightRect = new Rect(scrollX + screenWidth - shadowWidth, 0,
					scrollX + screenWidth, tabHeight);
			rightShadow.setBounds(rightRect);
			rightShadow.draw(canvas);
		}
		if (Math.abs(scrollX) > 1) {
			Rect leftRect = new Rect(scrollX, 0, scrollX + shadowWidth,
					tabHeight);
			leftShadow.setBounds(leftRect);
			leftShadow.draw(canvas);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	public void setViewPager(ViewPager viewPager) {
		// Rebinding the same pager does nothing. A different pager has its page listener cleared
		// before the new one is checked.
		if (this.viewPager == viewPager) {
			return;
		}

		if (this.viewPager != null) {
			this.viewPager.setOnPageChangeListener(null);
		}

		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException(
					"ViewPager does not have adapter instance.");
		}

		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		populateTabs();
	}

	public void populateTabs() {
		// Rebuilds every tab from the adapter and uses an empty title where getPageTitle returns
		// null. For example, with 3 pages and a remembered position of 5, the selection is clamped
		// to 2.
		tabContainer.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}
			addTab(i, title);
		}

		if (count > 0 && currentPosition >= count) {
			currentPosition = count - 1;
		}
		setCurrentItem(currentPosition);
		requestLayout();

	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		Logger.debug("TabPageIndicator", "setCurrentItem");

		int prev = currentPosition;
		// currentPosition is updated before the pager is moved, so an onPageSelected fired by the
		// pager re-enters with an item equal to currentPosition.
		currentPosition = item;
		viewPager.setCurrentItem(item);

		int tabCount = tabContainer.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View child = tabContainer.getChildAt(i);
			if (child instanceof TabView) {
				// Only the newly selected tab and the previously selected one animate; the others
				// just get their colour set. The selected tab also gets a select task posted 200
				// ms later.
				boolean isSelected = (i == item);
				TabView tabView = (TabView) child;
				tabView
						.setSelectedState(
								isSelected,
								(isSelected || (i == prev)));
				if (isSelected) {
					postDelayed(new TabKnowledgeSelectTask(this, item), 200);
				}
			}
		}
	}

	public void setOnPageChangeListener(
			android.support.v4.view.ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	/**
	 * Scrolls from startX to targetX over duration ms, one step per run. The first run only
	 * records the start time.
	 */
	final class ScrollRunnable implements Runnable {

		private final int startX;
		private final int targetX;
		private final long duration;
		private final Interpolator interpolator;
		private boolean running = true;
		private long startTime = -1L;
		private int lastScrollX = -1;

		public ScrollRunnable(int startX, int targetX, long duration) {
			this.startX = startX;
			this.targetX = targetX;
			this.interpolator = new AccelerateDecelerateInterpolator();
			this.duration = duration;
		}

		@Override
		public void run() {

			if (startTime == -1L) {
				startTime = System.currentTimeMillis();
			} else {

				// Elapsed time is turned into thousandths and clamped to 0 through 1000 before
				// easing. For example, startX 0, targetX 300 and duration 300 at 150 ms give 500,
				// which eases to 0.5, so distance = round(-300 × 0.5) = -150 and scrollX becomes
				// 150.
				long percentOfTime = (System.currentTimeMillis() - startTime)
						* 1000L / duration;
				percentOfTime = Math.max(Math.min(percentOfTime, 1000L), 0L);

				float percentage = interpolator
						.getInterpolation(percentOfTime / 1000.0f);

				int distance = Math.round((startX - targetX) * percentage);
				lastScrollX = startX - distance;

				scrollTo(lastScrollX, 0);
			}

			if (running && (targetX != lastScrollX)) {
				com.handmark.pulltorefresh.library.a.j.a(TabKnowledgePageIndicator.this, this);
			}

		}

		/**
		 * Sets running to false and removes any pending post, so a stopped runnable does not move
		 * the strip again.
		 */
		public void stop() {
			running = false;
			removeCallbacks(this);
		}
	}

	private final void smoothScrollTo(int x, long duration, long delayMillis) {
		if (scrollRunnable != null) {
			scrollRunnable.stop();
		}
		int oldX = getScrollX();
		// No runnable is created when already at x, and a delay of 0 posts the runnable at once.
		if (oldX != x) {
			scrollRunnable = new ScrollRunnable(oldX, x, duration);
			if (delayMillis > 0L) {
				postDelayed(scrollRunnable, delayMillis);
			} else {
				post(scrollRunnable);
			}
		}
	}
	
	class TabView extends LinearLayout {

		private TextView titleView;

		private int position;

		public TabView(Context context) {
			super(context, null);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);

			titleView = new TextView(context);
			titleView.setTextAppearance(context,
					R.style.knowledge_title_txt_style);
			titleView.setSingleLine(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = ToastHelper.dipToPx(context, 13);
			params.rightMargin = params.leftMargin;
			addView(titleView, params);

		}

		public void setTitle(CharSequence title) {
			titleView.setText(title);
		}

		/**
		 * The first flag sets the colour: white when selected, half-transparent white otherwise.
		 * The second flag adds a 200 ms scale animation between 1.00 and 1.11, up when selected
		 * and down when not.
		 */
		public void setSelectedState(boolean isSelected, boolean isSelect) {
			if (isSelected) {
				titleView.setTextColor(getResources().getColor(R.color.white));

				if (isSelect) {
					com.nineoldandroids.animation.ObjectAnimator scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(titleView,
							"scaleX", 1.00f, 1.11f).setDuration(200L);
					com.nineoldandroids.animation.ObjectAnimator scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(titleView,
							"scaleY", 1.00f, 1.11f).setDuration(200L);
					com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
					set.playTogether(scaleX, scaleY);
					set.start();
				}
			} else {
				titleView.setTextColor(Color.argb(128, 255, 255, 255));
				if (isSelect) {
					com.nineoldandroids.animation.ObjectAnimator scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(titleView,
							"scaleX", 1.11f, 1.00f).setDuration(200L);
					com.nineoldandroids.animation.ObjectAnimator scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(titleView,
							"scaleY", 1.11f, 1.00f).setDuration(200L);
					com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
					set.playTogether(scaleX, scaleY);
					set.start();
				}

			}
		}

		public int getPosition() {
			return position;
		}

	}

}
