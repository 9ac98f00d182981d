/*
 * Image view that spins while active by playing the progress_animation resource with a linear
 * interpolator, which gives an even speed between start and stop; a flag records whether it was
 * started.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.valbelix.xueba.R;

/**
 * 加载按钮
 */
public class ProgressButton extends ImageView {
	
	private Animation animation;
		
	private boolean spinning = false;
	
	private Matrix matrix;
	
	private float rotation = 0;
	
	public ProgressButton(Context context) {
		super(context);
		init(context);
	}
	
	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		animation = AnimationUtils.loadAnimation(context, R.anim.progress_animation);
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator );
		matrix = new Matrix();
		setImageMatrix(matrix);
	}
	
	public void start(){
		spinning = true;
		startAnimation(animation);
	}
	
	/**
	 * Clears the animation, then resets the image matrix to identity and applies it again.
	 */
	public void stop(){
		clearAnimation();
		spinning = false;
		matrix.reset();
		setImageMatrix(matrix);
	}
	
	/**
	 * Reflects only calls to start and stop, not whether the animation has actually ended.
	 */
	public boolean isSpinning(){
		return spinning;
	}

}
