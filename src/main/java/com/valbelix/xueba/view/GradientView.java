/*
 * Draws one line of text centred in the view, with its text, size and two colours read from XML
 * attributes, and runs an endlessly repeating float animator from 90 to 600 whose update listener
 * is handed this view. onDraw puts whatever Shader is held in the package-visible shader field
 * onto the paint before drawing, so the text's look follows that field as it changes. The animator
 * starts in the constructor, starts again on attach if it is not running, and is cancelled on
 * detach. Measuring sizes the view to the text plus padding unless the parent gives an exact size.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;
import com.valbelix.xueba.R;

public class GradientView extends View {
    private Paint paint;
    private String text;
    int textColor;
    int defaultColor;
    private int textSize;
    private float textAscent;
    private int width, height;
    private ValueAnimator animator;
    Shader shader;
    float offset = 0;

    private ValueAnimator.AnimatorUpdateListener animationListener = new GradientAnimationListener(this);

    public GradientView(Context context) {
        this(context, null);
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When no attributes are available the fields keep their Java defaults: text null, size 0,
        // both colours 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.gradient_view);
        if (ta != null) {
            text = ta.getString(R.styleable.gradient_view_gradient_text);
            // The fallback 40 is in pixels; getDimension returns a float that the cast truncates,
            // so 40.9 becomes 40.
            textSize = (int)ta.getDimension(R.styleable.gradient_view_gradient_text_size, 40);
            defaultColor = ta.getColor(R.styleable.gradient_view_gradient_base_color, Color.GRAY);
            textColor = ta.getColor(R.styleable.gradient_view_gradient_light_color, Color.WHITE);
            ta.recycle();
        }

        // Endlessly repeating animation from 90 to 600 over 1.8 seconds
        animator = ValueAnimator.ofFloat(90.0F, 600.0F);
        animator.setDuration(1800L);
        animator.addUpdateListener(animationListener);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Cached once and negative, since the paint's size is set only here; onDraw uses it to
        // place the baseline.
        textAscent = paint.ascent();
        setFocusable(true);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setText(int resId) {
        this.text = getResources().getString(resId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already started the animator, so this only restarts it after
        // onDetachedFromWindow cancelled it.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks to this view once it has left the window.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(shader);
        // With centre alignment, x is the middle of the view, and y centres the glyphs: height
        // 100, ascent -37 and textSize 40 give 50 + 18.5 - 5 = 63.5, where textSize/8 is integer
        // division.
        canvas.drawText(text, width/2, height/2-textAscent/2-textSize/8, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // Kept for onDraw, which centres the text with them.
        this.width = width; this.height = height;
        setMeasuredDimension(width, height);
    }
    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY takes the given size; otherwise the text width plus padding is used, capped
        // under AT_MOST, e.g. text 120.7 px with padding 8 + 8 gives 136, or 100 under AT_MOST
        // 100.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int) paint.measureText(text) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int ascent = (int)paint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            int fontHeight = (int)(-ascent + paint.descent());
            // Ascent was cast to int, so ascent -37.2 and descent 9.8 give (int) 47.0 = 47, then
            // padding is added.
            result = fontHeight + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
