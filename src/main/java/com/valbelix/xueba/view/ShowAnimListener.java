/*
 * Listener for the slide started by ShowAnimRunnable. It makes the panel visible as the slide
 * begins and reports the panel as expanded once it ends. Repeat and cancel do nothing.
 */
package com.valbelix.xueba.view;

import android.view.View;

class ShowAnimListener implements com.nineoldandroids.animation.Animator.AnimatorListener
{
  final ShowAnimRunnable showRunnable;

  ShowAnimListener(ShowAnimRunnable showRunnable)
  {
    this.showRunnable = showRunnable;
  }

  @Override
  public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
  {
    // The panel becomes visible here rather than earlier, so it first appears at the animator's
    // starting position.
    this.showRunnable.selectView.panel.setVisibility(View.VISIBLE);
  }

  @Override
  public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation)
  {
  }

  @Override
  public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
  {
    if (this.showRunnable.selectView.expandListener != null)
    	this.showRunnable.selectView.expandListener.onPanelExpanded(true);
  }

  @Override
  public void onAnimationCancel(com.nineoldandroids.animation.Animator animation)
  {
  }
}
