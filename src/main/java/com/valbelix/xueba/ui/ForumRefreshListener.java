/*
 * Forwards every pull-to-refresh gesture on the forum list to the fragment's refresh(); the view
 * that fired the event is not used.
 */
package com.valbelix.xueba.ui;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

class ForumRefreshListener implements OnRefreshListener {
    
    final FragmentTabForum forumFragment;
    
    ForumRefreshListener(FragmentTabForum forum) {
        forumFragment = forum;
    }
    
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        forumFragment.refresh();
    }

}
