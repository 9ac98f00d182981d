/*
 * Final step of the select view's hide animation. When the animation ends, it restores the
 * selection and tells any expand listener that the panel is collapsed. Only then does it remove
 * the view from layout with GONE.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HideAnimListener implements com.nineoldandroids.animation.Animator.AnimatorListener
{
  final QaSelectView selectView;

  HideAnimListener(QaSelectView selectView)
  {
    this.selectView = selectView;
  }

  @Override
  public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
  {
  }

  @Override
  public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation)
  {
  }

  @Override
  public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
  {
    this.selectView.restoreSelection();
    if (this.selectView.expandListener != null)
    	this.selectView.expandListener.onPanelExpanded(false);
    this.selectView.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationCancel(com.nineoldandroids.animation.Animator animation)
  {
  }
}
