/*
 * Draws a horizontal bar: a background drawable fills the view, and a fill drawable covers
 * progress/max of the view width, with the text "progress/max" centred on top. setProgress jumps
 * straight to a value. animateToProgress runs a ValueAnimator, whose updates go to one shared
 * listener. Both methods keep progress as the target value and lastProgress as the drawn value, in
 * units multiplied by scale. onDraw reads both values, and onMeasure supplies the width and height
 * that onDraw fills.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.ValueAnimator;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class XuebaProgressBar extends View {
	// 动画中的进度值放大10000倍，使进度条变化更细腻
	private int scale = 10000;
	private Drawable progressDrawable;
	private Drawable backgroundDrawable;
	
	private Paint paint;
	private float textSize, textAscent;
	
	private int viewWidth, viewHeight;
	private int progress;
	// 当前绘制的进度，已放大scale倍
	int lastProgress;

	private int max;

	private ValueAnimator animator;
	private Interpolator interpolator;

	public XuebaProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public XuebaProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XuebaProgressBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		backgroundDrawable = context.getResources().getDrawable(R.drawable.ic_xuebaprogressbar_background);
		progressDrawable = context.getResources().getDrawable(R.drawable.ic_xuebaprogressbar_progress);
		
		interpolator = new AccelerateDecelerateInterpolator();

		// The range stays 0..100 until setMax changes it.
		this.max = 100;
		this.progress = 0;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		// The text is white with an orange shadow offset by one pixel, sized 10dp converted to
		// pixels.
		paint.setShadowLayer(3, 1, 1, 0xFFF69C00);
		textSize = ToastHelper.dipToPx(context, 10f);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Ascent is negative because it lies above the baseline. It is cached once because onDraw
		// needs it on every frame to centre the label.
		textAscent = paint.ascent();
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// The drawn value also jumps, so no animation runs. For example, 40 becomes lastProgress
		// 400000.
		this.lastProgress = progress * scale;
		postInvalidate();
	}

	public void animateToProgress(int progress) {
		int lastProgress = this.getProgress();
		this.progress = progress;
		// The drawn value restarts from the old target, so a call made mid-animation starts from
		// the previous target, not from the position on screen.
		this.lastProgress = lastProgress * scale;
		// Equal targets skip the animator and only trigger a redraw.
		if(lastProgress != progress){
			startAnimation(lastProgress * scale,this.progress * scale);
		}
		postInvalidate();
	}
	
	private void startAnimation(int start,int end){
		// Any running animation is cancelled first, so two animators never feed the listener at
		// once.
		if(animator != null){
			animator.cancel();
		}
		// The animator runs over the scaled ints for 1.2 s with an ease-in-out curve.
		animator = ValueAnimator.ofInt(new int[]{start, end});
		animator.setDuration(1200L);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(updateListener);
		animator.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.backgroundDrawable.setBounds(0,0,this.viewWidth,this.viewHeight);
		this.backgroundDrawable.draw(canvas);
		// Filled width = viewWidth * lastProgress / scale / max, computed in long so the product
		// cannot overflow int; a max of 0 or less is treated as 1. For example, width 300,
		// lastProgress 500000 and max 100 give 300*500000/10000/100 = 150 px, which is half the
		// bar.
		this.progressDrawable.setBounds(0,0,(int) ((long) viewWidth * lastProgress / scale / (this.max > 0 ? this.max : 1)),viewHeight);
		this.progressDrawable.draw(canvas);
		// The label shows the target progress at once, even while the bar is still moving.
		// Subtracting half the negative ascent lowers the baseline so the glyphs sit around the
		// middle, and an eighth of the text size raises it slightly.
		canvas.drawText(this.progress + "/" + this.max, this.viewWidth / 2, this.viewHeight / 2 - textAscent / 2 - textSize / 8, paint);
	}

	/**
	 * This field initializer runs before the constructors call init, and the single instance is
	 * attached to every new animator.
	 */
	private ValueAnimator.AnimatorUpdateListener updateListener = new ProgressUpdateListener(this);

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = this.measureWidth(widthMeasureSpec);
		viewHeight = this.measureHeight(heightMeasureSpec);
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * EXACTLY takes the parent's size. Otherwise the size is the suggested minimum plus padding,
	 * capped at the spec size for AT_MOST; the drawables and text add nothing.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Applies the same rule as measureWidth on the vertical axis, using top and bottom padding.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}
}
