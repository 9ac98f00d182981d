/*
 * When hasMore is set and the fragment is visible to the user, clears hasMore and starts a
 * refresh, so each set flag triggers at most one refresh.
 */
package com.valbelix.xueba.ui.circle;

class MessageListVisibleRunnable implements Runnable {

    final FragmentMessageList owner;

    MessageListVisibleRunnable(FragmentMessageList owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.hasMore && owner.getUserVisibleHint()) {
            owner.logger.debug("visible");
            owner.hasMore = false;
            owner.pullToRefreshList.setRefreshing(true);
        }
    }
}
