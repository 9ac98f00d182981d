/*
 * Runnable that calls k on the held pull-to-refresh view; UiUtil.refreshDelayed posts it with a
 * 500 ms delay.
 */
package com.valbelix.xueba.util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

final class RefreshRunnable implements Runnable {

    final PullToRefreshBase pullView;

    RefreshRunnable(PullToRefreshBase pullView) {
        this.pullView = pullView;
    }

    @Override
    public void run() {
        pullView.k();
    }

}
