package com.valbelix.xueba.view;

import android.view.View;

class HideAnimListener implements com.a.a.a_2.a_3
{
  final QaSelectView selectView;

  HideAnimListener(QaSelectView selectView)
  {
    this.selectView = selectView;
  }

  @Override
  public void a(com.a.a.a_2 paramAnimator)
  {
  }

  @Override
  public void d(com.a.a.a_2 paramAnimator)
  {
  }

  @Override
  public void b(com.a.a.a_2 paramAnimator)
  {
    this.selectView.restoreSelection();
    if (this.selectView.expandListener != null)
    	this.selectView.expandListener.onExpandChanged(false);
    this.selectView.setVisibility(View.GONE);
  }

  @Override
  public void c(com.a.a.a_2 paramAnimator)
  {
  }
}
