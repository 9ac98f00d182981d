/*
 * Click handler that sends every click to the given BaseTitleView's toggleMenu; it keeps no other
 * state.
 */
package com.valbelix.xueba.view;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
  final BaseTitleView titleView;

  BackClickListener(BaseTitleView baseTitleView)
  {
    this.titleView = baseTitleView;
  }

  @Override
  public void onClick(View view)
  {
    this.titleView.toggleMenu();
  }
}
