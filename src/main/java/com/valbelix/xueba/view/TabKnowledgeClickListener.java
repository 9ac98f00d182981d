/*
 * Tab tap handler: reads the position stored on the tapped tab view and moves the indicator's
 * pager there. v must be a TabView or the cast throws.
 */
package com.valbelix.xueba.view;

import android.view.View;

class TabKnowledgeClickListener implements View.OnClickListener {
    final TabKnowledgePageIndicator tabIndicator;

    TabKnowledgeClickListener(TabKnowledgePageIndicator tabIndicator) {
        this.tabIndicator = tabIndicator;
    }

	@Override
	public void onClick(View v) {
		TabKnowledgePageIndicator.TabView tabView = (TabKnowledgePageIndicator.TabView) v;
        int tabPosition = tabView.getPosition();
        tabIndicator.viewPager.setCurrentItem(tabPosition);
	}

}
