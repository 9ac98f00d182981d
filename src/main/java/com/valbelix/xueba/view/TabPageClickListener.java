package com.valbelix.xueba.view;

import android.view.View;

/**
 * Switches the pager to the tapped tab. v must be a TabKnowledgePageIndicator.TabView.
 */
class TabPageClickListener implements View.OnClickListener {
    final TabKnowledgePageIndicator tabIndicator;

    TabPageClickListener(TabKnowledgePageIndicator tabIndicator) {
        this.tabIndicator = tabIndicator;
    }

	@Override
	public void onClick(View v) {
		TabKnowledgePageIndicator.TabView tabView = (TabKnowledgePageIndicator.TabView) v;
        int tabPosition = tabView.getPosition();
        tabIndicator.viewPager.setCurrentItem(tabPosition);
	}

}
