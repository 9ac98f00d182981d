/*
 * Puts the message circle fragment's pull-to-refresh list into its refreshing state when run.
 */
package com.valbelix.xueba.ui.circle;

class MessageCircleRefreshRunnable implements Runnable {

    final FragmentMessageCircleList owner;

    MessageCircleRefreshRunnable(FragmentMessageCircleList owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pullToRefreshList.setRefreshing(true);
    }
}
