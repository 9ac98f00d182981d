/*
 * The animated value is parsed from its text, so it must print as a whole number: Integer 42
 * works, but Float 42.0 throws NumberFormatException.
 */
package com.valbelix.xueba.view;

/**
 * Copies each animated value into the bar's displayed progress and redraws.
 */
class ProgressUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final XuebaProgressBar progressBar;

    ProgressUpdateListener(XuebaProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator valueAnimator) {
        progressBar.displayProgress = Integer.parseInt(valueAnimator.getAnimatedValue().toString());
        progressBar.postInvalidate();
    }
}
