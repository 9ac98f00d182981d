/*
 * On pull-to-refresh, starts a new HomeLoadTask for the home fragment only when no task is stored
 * or the stored one has stopped running, so a pull during a load starts no second task here.
 */
package com.valbelix.xueba.ui;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

class HomeRefreshListener implements OnRefreshListener {

    final FragmentTabHome homeFragment;
    
    HomeRefreshListener(FragmentTabHome home) {
        homeFragment = home;
    }
    
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (homeFragment.loadTask == null || !homeFragment.loadTask.isRunning()) {
            // The new task replaces the stored reference, and the next pull checks that reference.
            homeFragment.loadTask = homeFragment.new HomeLoadTask(homeFragment.context, null);
            homeFragment.loadTask.execute(new Void[0]);
        }
    }

}
