/*
 * Animator callback that moves a highlight across the gradient view: each frame stores the
 * animated offset, rebuilds the shader and requests a redraw.
 */
package com.valbelix.xueba.view;

import android.graphics.LinearGradient;
import android.graphics.Shader;

class GradientAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener{
	final GradientView gradientView;
	
	GradientAnimationListener(GradientView gradientView){
		this.gradientView = gradientView;
	}
	
    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator valueAnimator) {
    	gradientView.offset = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
    	// The gradient is horizontal and 300 px wide and ends at offset; offset 500 covers x 200
    	// to 500. The two middle stops of eight evenly spaced ones use textColor, and CLAMP fills
    	// the area outside with defaultColor.
    	gradientView.shader = new LinearGradient(gradientView.offset - 300f, 100f, gradientView.offset, 100f, 
    			new int[]{gradientView.defaultColor, gradientView.defaultColor, gradientView.defaultColor, gradientView.textColor, gradientView.textColor, gradientView.defaultColor, gradientView.defaultColor, gradientView.defaultColor}, 
    			null, Shader.TileMode.CLAMP);
    	gradientView.postInvalidate();
    }
}
