package com.valbelix.xueba.view;

import android.view.View;

/**
 * Switches the pager to the tapped tab. v must be a TabPageIndicator.TabView.
 */
class TabPageClickListener implements View.OnClickListener {
    final TabPageIndicator tabIndicator;

    TabPageClickListener(TabPageIndicator tabIndicator) {
        this.tabIndicator = tabIndicator;
    }

	@Override
	public void onClick(View v) {
		TabPageIndicator.TabView tabView = (TabPageIndicator.TabView) v;
        int tabPosition = tabView.getPosition();
        tabIndicator.viewPager.setCurrentItem(tabPosition);
	}

}
