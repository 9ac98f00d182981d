/*
 * Decelerating curve (t-1)^5+1 that maps 0 to 0 and 1 to 1.
 */
package com.valbelix.xueba.view;

import android.view.animation.Interpolator;

final class EaseOutQuartInterpolator implements Interpolator {
	 @Override
	 public float getInterpolation(float t) {
	     t -= 1.0f;
	     return t * t * t * t * t + 1.0f;
	 }
}
