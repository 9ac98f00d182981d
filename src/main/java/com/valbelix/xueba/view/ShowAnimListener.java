package com.valbelix.xueba.view;

import android.view.View;

class ShowAnimListener implements com.a.a.a_2.a_3
{
  final ShowAnimRunnable showRunnable;

  ShowAnimListener(ShowAnimRunnable showRunnable)
  {
    this.showRunnable = showRunnable;
  }

  @Override
  public void a(com.a.a.a_2 paramAnimator)
  {
    this.showRunnable.selectView.panel.setVisibility(View.VISIBLE);
  }

  @Override
  public void d(com.a.a.a_2 paramAnimator)
  {
  }

  @Override
  public void b(com.a.a.a_2 paramAnimator)
  {
    if (this.showRunnable.selectView.expandListener != null)
    	this.showRunnable.selectView.expandListener.onExpandChanged(true);
  }

  @Override
  public void c(com.a.a.a_2 paramAnimator)
  {
  }
}
