/*
 * Same curve, (t-1)^5+1: t=0.5 gives 0.96875, so most motion comes early.
 */
package com.valbelix.xueba.view;

import android.view.animation.Interpolator;

final class EaseOutQuartInterpolatorAlt implements Interpolator {
	 @Override
	 public float getInterpolation(float t) {
	     t -= 1.0f;
	     return t * t * t * t * t + 1.0f;
	 }
}
