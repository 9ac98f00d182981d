/*
 * Two-icon pulsing indicator: both icons show ic_water_wave, and an optional tag_icon_size
 * attribute resizes them. Each icon plays its own copy of the same animation resource. Each
 * animation reports to this view when it ends, and onAnimationEnd restarts whichever one finished,
 * so once started an icon keeps replaying. Construction posts a TagViewUpdateTask after 500 ms.
 * loopAnimations starts the left icon at once and posts a TagViewPostTask on handler after 800 ms.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbelix.xueba.R;

public class TagView extends RelativeLayout implements Animation.AnimationListener {
    public ImageView leftIcon, rightIcon;
    public Animation leftAnimation;
    public Animation rightAnimation;
    public Context context;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view; it is used
     * for the delayed task in loopAnimations.
     */
    public Handler handler = new Handler();
    public TagView(Context context) {
        super(context);
        initView(context, null);
    }
    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void initView(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tag_view_left, this);
        leftIcon = (ImageView) findViewById(R.id.blackIcon1);
        rightIcon = (ImageView) findViewById(R.id.blackIcon2);
        leftIcon.setImageResource(R.drawable.ic_water_wave);
        rightIcon.setImageResource(R.drawable.ic_water_wave);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.tag_size);

        if (attrs != null && typedArray != null) {
            // -1 means the attribute was not given. Any other value becomes both the width and the
            // height of both icons; for example, 48px gives two 48x48 icons.
            int size = typedArray.getDimensionPixelSize(R.styleable.tag_size_tag_icon_size, -1);
            if (size != -1) {
                // The existing LayoutParams objects are edited in place, so requestLayout is
                // needed for the new size to take effect.
                LayoutParams params = (LayoutParams) leftIcon.getLayoutParams();
                params.height = size;
                params.width = size;
                leftIcon.requestLayout();
                params = (LayoutParams) rightIcon.getLayoutParams();
                params.height = size;
                params.width = size;
                rightIcon.requestLayout();
            }
        }
        typedArray.recycle();
        // Must run after the icons are looked up, because setAnimation first clears the animations
        // on them.
        setAnimation(R.anim.water_wave_anim_setting);
        // View.postDelayed queues the task on this view's message queue rather than on the handler
        // field.
        postDelayed(new TagViewUpdateTask(this), 500);
    }

    /**
     * Two instances are loaded from the same resource because onAnimationEnd tells the icons apart
     * by comparing the finished Animation with leftAnimation and rightAnimation by identity. With
     * one shared instance, the left branch would always match.
     */
    public void setAnimation(int res) {
        clearAnimations();
        leftAnimation = AnimationUtils.loadAnimation(context,res);
        rightAnimation = AnimationUtils.loadAnimation(context,res);
    }

    public final void clearAnimations() {
        leftIcon.clearAnimation();
        rightIcon.clearAnimation();
    }

    /**
     * reset rewinds the reused instance, so a restart from onAnimationEnd plays from the
     * beginning; the listener is reattached on every start.
     */
    public void startLeftAnimation() {
        leftIcon.clearAnimation();
        leftAnimation.reset();
        leftAnimation.setAnimationListener(this);
        leftIcon.startAnimation(leftAnimation);
    }

    public void startRightAnimation() {
        rightIcon.clearAnimation();
        rightAnimation.reset();
        rightAnimation.setAnimationListener(this);
        rightIcon.startAnimation(rightAnimation);
    }

    public void restartAnimations() {
        clearAnimations();
        loopAnimations();
    }

    public void loopAnimations() {
        startLeftAnimation();
        handler.postDelayed(new TagViewPostTask(this),800);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // An Animation matching neither field is not restarted. This includes an old instance that
        // ends after setAnimation has loaded new ones.
        if (animation == leftAnimation) {
            startLeftAnimation();
        } else if (animation == rightAnimation) {
            startRightAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
