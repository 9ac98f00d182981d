/*
 * Slides the select view's panel into place over 250 ms by animating its y from minus its measured
 * height to 0. For example, a 300px panel moves from -300 to 0, and a panel not yet measured has
 * height 0 and does not move.
 */
package com.valbelix.xueba.view;

import com.valbelix.lib.util.Logger;

class ShowAnimRunnable implements Runnable
{
  final QaSelectView selectView;

  ShowAnimRunnable(QaSelectView selectView)
  {
    this.selectView = selectView;
  }

  @Override
  public void run()
  {
	  Logger.log("CommentSelectView", "show");
    com.nineoldandroids.animation.ObjectAnimator showAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(this.selectView.panel, "y", new float[] { -this.selectView.panel.getMeasuredHeight(), 0.0F });
    showAnim.setDuration(250L);
    showAnim.addListener(new ShowAnimListener(this));
    showAnim.start();
  }
}
