/*
 * A custom view that draws a focus marker: four yellow corner brackets of a square centred in the
 * view, each bracket drawn as two 20-pixel strokes. init starts an animator running from 80 to 50
 * over 800 ms with animListener attached. It also posts a runnable to fire after the same 800 ms.
 * halfSize sets the square's half-width and visible decides whether onDraw draws anything.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;

public class FocusView extends View {

    private Paint paint;
    private ValueAnimator animator;

    /**
     * The distance in pixels from the centre to each side of the square.
     */
    float halfSize = 50f;

    boolean visible = true;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * init adds it to the animator.
     */
    private ValueAnimator.AnimatorUpdateListener animListener = new FocusViewAnimationListener(this);

    public void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        animator = ValueAnimator.ofFloat(80.0F, 50.0F);
        animator.setDuration(800L);
        animator.addUpdateListener(animListener);
        animator.start();

        postDelayed(new FocusViewHideRunnable(this), 800);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // The width is halved as an int before the cast, so a 201-pixel-wide canvas gives a
            // centre of 100.
            float centerX = (float) (canvas.getWidth() / 2);
            float centerY = (float) (canvas.getHeight() / 2);
            // 绘制四个角
            canvas.drawLine(centerX - halfSize, centerY - halfSize, centerX
                    - halfSize + 20, centerY - halfSize, paint);
            canvas.drawLine(centerX - halfSize, centerY - halfSize, centerX
                    - halfSize, centerY - halfSize + 20, paint);
            canvas.drawLine(centerX + halfSize - 20, centerY - halfSize,
                    centerX + halfSize, centerY - halfSize, paint);
            canvas.drawLine(centerX + halfSize, centerY - halfSize, centerX
                    + halfSize, centerY - halfSize + 20, paint);

            canvas.drawLine(centerX - halfSize, centerY + halfSize - 20, centerX
                    - halfSize, centerY + halfSize, paint);
            canvas.drawLine(centerX - halfSize, centerY + halfSize, centerX
                    - halfSize + 20, centerY + halfSize, paint);
            canvas.drawLine(centerX + halfSize - 20, centerY + halfSize,
                    centerX + halfSize, centerY + halfSize, paint);
            canvas.drawLine(centerX + halfSize, centerY + halfSize - 20, centerX
                    + halfSize, centerY + halfSize, paint);
        }
    }
}
