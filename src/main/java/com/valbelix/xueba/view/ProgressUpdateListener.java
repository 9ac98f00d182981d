package com.valbelix.xueba.view;

/**
 * Copies each animated value into the bar's progress and redraws.
 */
class ProgressUpdateListener implements com.a.a.ad.b_2 {
    final XuebaProgressBar progressBar;

    ProgressUpdateListener(XuebaProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void a(com.a.a.ad valueAnimator) {
        // The value is read through its string form, so it must print as an integer such as "42".
        // A value like "42.0" makes parseInt throw.
        progressBar.progress = Integer.parseInt(valueAnimator.k().toString());
        // postInvalidate is used because it may be called off the UI thread.
        progressBar.postInvalidate();
    }
}
