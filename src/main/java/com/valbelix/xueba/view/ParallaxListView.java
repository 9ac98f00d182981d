/*
 * List whose header cover image stretches when the user drags down at the top and springs back to
 * its resting height on release. Move events feed stretchCover, which resizes the image between
 * minCoverHeight and maxCoverHeight. Release starts a HeightAnimation back to the minimum, and
 * onScrollChanged shrinks a stretched cover as the header scrolls away. headerView and coverImage
 * are shared by these paths. An optional ParallaxScrollListener receives each height change as
 * pixels above the minimum.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;

public class ParallaxListView extends ListView {

	private View headerView;
	private ImageView coverImage;
	private float downY, lastY;
	/**
	 * Both start at -1 and are set by initSizes in every constructor.
	 */
	private int maxCoverHeight = -1, minCoverHeight = -1; // 最大封面大小和最小封面大小
	private boolean pulling = false; // 是否下拉
	private ParallaxScrollListener scrollListener = null;

	/**
	 * A single interpolator instance is shared by every HeightAnimation.
	 */
	private static final Interpolator interpolator = new EaseOutQuartInterpolatorAlt();

	public ParallaxListView(Context context) {
		super(context);
		initSizes(context);
	}

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSizes(context);
	}

	public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSizes(context);
	}

	/**
	 * 设置监听器
	 * 
	 * @param scrollListener
	 */
	public void setOnScrollListener(ParallaxScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * 初始化大小
	 * 
	 * @param context
	 */
	public void initSizes(Context context) {
		this.minCoverHeight = context.getResources().getDimensionPixelOffset(
				R.dimen.height_cover_bg_image);
		// The maximum is 1.8 times the resting height, rounded down by integer division, e.g. 200
		// px → 360 px.
		this.maxCoverHeight = this.minCoverHeight * 18 / 10;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Once the header's top passes above the padding, the cover shrinks by that overshoot but
		// not below the minimum, and the header is laid out again at top 0.
		if (headerView.getTop() < getPaddingTop()) {
			// 缩小背景
			if (coverImage.getHeight() > minCoverHeight) {
				coverImage.getLayoutParams().height = Math.max(
						coverImage.getHeight()
								- (getPaddingTop() - headerView.getTop()),
						minCoverHeight);
				headerView.layout(headerView.getLeft(), 0,
						headerView.getRight(), headerView.getHeight());
				coverImage.requestLayout();
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		Logger.debug("ParallaxListView", "onTouchEvent，action:" + action + "，");
		boolean isTouch = false;
		// With the header scrolled up, touches go straight to the list and any pull is cancelled.
		if (headerView.getTop() < getPaddingTop()) {
			pulling = false;
			return super.onTouchEvent(ev);
		}
		switch (action) {
		// 开始触屏
		case MotionEvent.ACTION_DOWN:
			// Both anchors start at the touch point. Later moves decide from them whether a pull
			// is active.
			lastY = downY = ev.getY();
			break;
		// 取消
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (pulling) {
				pulling = false;
				// Springs back only while the cover is still stretched. The listener gets the
				// stretch as it stands at release.
				if (minCoverHeight < coverImage.getHeight()
						&& headerView.getTop() >= getPaddingTop()) {
					coverImage.clearAnimation();
					HeightAnimation alphaAnimation = new HeightAnimation(
							coverImage, minCoverHeight);
					alphaAnimation.setDuration(600);
					coverImage.startAnimation(alphaAnimation);
					// 状态回弹后的操作
					if (scrollListener != null) {
						scrollListener.onCoverReleased(coverImage
								.getLayoutParams().height - this.minCoverHeight);
					}
				}
			}
			break;
		// 屏幕触摸后移动
		case MotionEvent.ACTION_MOVE:
			// 下拉
			if (lastY > downY) {
				pulling = true;
			} else {
				pulling = false;
			}

			if (pulling) {
				// 滑动距离
				int dis = (int) (lastY - ev.getY());
				// Pushing up with the cover already at rest ends the pull and resets both anchors,
				// so the list scrolls normally.
				if (dis > 0 && headerView.getTop() == getPaddingTop()
						&& coverImage.getHeight() == minCoverHeight) {
					Logger.debug("ParallaxListView", "onTouchEvent，action move not pull.");
					pulling = false;
					lastY = downY = ev.getY();
					break;
				}
				// 弹性效果
				stretchCover(dis);
				Logger.debug("ParallaxListView", "onTouchEvent，action move return true.");
				isTouch = true;
				lastY = ev.getY();
				return isTouch;
			} else {
				lastY = ev.getY();
			}
			break;
		}
		isTouch = super.onTouchEvent(ev);
		return isTouch;
	}

	/**
	 * 拉伸封面图片
	 * 
	 * @param dis
	 */
	public void stretchCover(int dis) {
		// Once the cover is taller than the maximum, further moves are ignored.
		if (coverImage.getHeight() > maxCoverHeight) {
			return;
		}
		// 下拉，放大封面
		if (dis < 0) {
			// Dragging down grows the cover by half the distance, capped at the maximum: height
			// 200 with dis -40 gives 220.
			if (coverImage.getHeight() - dis / 2 >= minCoverHeight) {
				coverImage.getLayoutParams().height = (coverImage.getHeight()
						- dis / 2) < maxCoverHeight ? (coverImage.getHeight() - dis / 2)
						: maxCoverHeight;
				coverImage.requestLayout();
				// 执行弹性效果后的操作
				if (scrollListener != null) {
					scrollListener.onCoverStretched(coverImage.getLayoutParams().height - this.minCoverHeight);
				}
			}
			// 上推，缩小封面
		} else {
			// Pushing up shrinks the cover by the full distance, not below the minimum: height 260
			// with dis 30 gives 230.
			if (coverImage.getHeight() > minCoverHeight) {
				coverImage.getLayoutParams().height = (coverImage.getHeight() - dis) > minCoverHeight ? coverImage
						.getHeight() - dis : minCoverHeight;
				coverImage.requestLayout();
				// 执行弹性效果后的操作
				if (scrollListener != null) {
					scrollListener.onCoverStretched(coverImage.getLayoutParams().height - this.minCoverHeight);
				}
			}
		}
	}

	/*************************************** 监听器 ***********************************/
	public interface ParallaxScrollListener {
		/**
		 * 拉伸中
		 * 
		 * @param dis 拉伸距离
		 */
		public void onCoverStretched(int dis);

		/**
		 * 已释放
		 * 
		 * @param dis 释放距离
		 */
		public void onCoverReleased(int dis);
	}

	public class HeightAnimation extends Animation {

		/**
		 * The start height and delta are fixed when the animation is built.
		 */
		int startHeight;
		int endHeight;
		int deltaHeight;
		View target;

		protected HeightAnimation(View target, int endHeight) {
			this.target = target;
			this.endHeight = endHeight;
			this.startHeight = target.getHeight();
			this.deltaHeight = endHeight - this.startHeight;
			this.setInterpolator(interpolator);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// Height moves from startHeight at time 0 to endHeight at time 1. For example, 300 →
			// 200 gives a delta of -100 and a height of 250 at time 0.5.
			int distHeight = (int) (endHeight - deltaHeight
					* (1.0f - interpolatedTime));
			target.getLayoutParams().height = distHeight;
			target.requestLayout();
			// 执行弹性效果后的操作
			if (scrollListener != null) {
				scrollListener.onCoverStretched(coverImage.getLayoutParams().height - minCoverHeight);
			}
		}
	}
}
