/*
 * Draws a horizontal bar made of three layers: a background image, a progress image cut to the
 * filled width, and the text progress/max centred on top. Progress is held twice: as the logical
 * value shown in the text, and as a display value scaled by progressScale that sets the filled
 * width. setProgress sets both values at once. setProgressAnimated sets the text value at once and
 * starts an animator running from the old scaled value to the new one. onDraw uses the size cached
 * in onMeasure.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class XuebaProgressBar extends View {
	private Drawable backgroundDrawable;
	private Drawable progressDrawable;
	private int max;
	private int progress;
	int displayProgress;
	/**
	 * Scaling by 10000 lets the display value move in steps much finer than one progress unit, so
	 * the fill can change smoothly between whole values.
	 */
	private int progressScale = 10000;
	private Interpolator interpolator;
	private com.nineoldandroids.animation.ValueAnimator animator;
	private int viewWidth;
	private int viewHeight;
	private Paint textPaint;
	private float textSize;
	private float textAscent;

	public XuebaProgressBar(Context context) {
		super(context);
		init(context);
	}

	public XuebaProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XuebaProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		backgroundDrawable = context.getResources().getDrawable(R.drawable.ic_xuebaprogressbar_background);
		progressDrawable = context.getResources().getDrawable(R.drawable.ic_xuebaprogressbar_progress);
		interpolator = new AccelerateDecelerateInterpolator();
		max = 100;
		progress = 0;
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setShadowLayer(3, 1, 1, 0xFFF69C00);
		textSize = ToastHelper.dipToPx(context, 10.0F);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textAscent = textPaint.ascent();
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
		this.displayProgress = progress * progressScale;
		postInvalidate();
	}
	
	public void setProgressAnimated(int progress) {
		int oldProgress = getProgress();
		this.progress = progress;
		// The display value is reset to the previous progress, so the fill starts where the old
		// value sat. When the value actually changes, an animator runs from the old scaled value
		// to the new one over 1.2 s; an unchanged value starts no animation.
		this.displayProgress = oldProgress * progressScale;
		if (oldProgress != progress) {
			this.startAnimation(oldProgress * progressScale, progress * progressScale);
		}
		postInvalidate();
	}
	
	private void startAnimation(int start, int end) {
		if (animator != null) {
			// Cancelling the previous animator means only one animator runs, even when updates
			// arrive quickly.
			animator.cancel();
		}
		animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] {start, end});
		animator.setDuration(1200L);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(animatorListener);
		animator.start();
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * startAnimation first uses it.
	 */
	private com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener animatorListener = new ProgressUpdateListener(this);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);
		backgroundDrawable.draw(canvas);
		
		// The filled width is viewWidth * displayProgress / progressScale / max, computed in long
		// so the product cannot overflow int. For example, width 300 and progress 40 of 100 gives
		// 300*400000/10000/100 = 120px. A max of zero or less is treated as 1.
		int width = (int) (Long.valueOf(viewWidth) * displayProgress/progressScale / (max>0?max:1));
		progressDrawable.setBounds(0, 0, width, viewHeight);
		progressDrawable.draw(canvas);
		
		// ascent() is negative, so subtracting half of it lowers the baseline enough to roughly
		// centre the glyphs vertically. The textSize/8 term then moves the text back up a little.
		canvas.drawText(progress+"/"+max, viewWidth/2, viewHeight/2-textAscent/2f-textSize/8f, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The sizes are cached here for onDraw. Under EXACTLY the given size is used; otherwise
		// the size is the suggested minimum plus padding, capped by AT_MOST.
		viewWidth = measureWidth(widthMeasureSpec);
		viewHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			return specSize;
		}

		int result = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();

		// Respect AT_MOST value if that was what is called for by
		// measureSpec
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			return specSize;
		}

		int result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

		// Respect AT_MOST value if that was what is called for by
		// measureSpec
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}

		return result;
	}

}
