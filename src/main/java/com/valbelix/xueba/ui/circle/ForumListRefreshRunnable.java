/*
 * Puts the forum fragment's pull-to-refresh list into its refreshing state when run.
 */
package com.valbelix.xueba.ui.circle;

class ForumListRefreshRunnable implements Runnable {

    final FragmentForumList owner;

    ForumListRefreshRunnable(FragmentForumList owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pullToRefreshList.setRefreshing(true);
    }
}
