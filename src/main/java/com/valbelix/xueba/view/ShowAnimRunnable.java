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
    com.a.a.l showAnim = com.a.a.l.a(this.selectView.panel, "y", new float[] { -this.selectView.panel.getMeasuredHeight(), 0.0F });
    showAnim.a(250L);
    showAnim.a(new ShowAnimListener(this));
    showAnim.a();
  }
}
