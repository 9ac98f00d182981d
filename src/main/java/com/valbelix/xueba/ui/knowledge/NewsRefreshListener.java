/*
 * Passes each pull-to-refresh gesture to FragmentNews.refreshNews, which ignores it while an
 * earlier load is still running.
 */
package com.valbelix.xueba.ui.knowledge;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class NewsRefreshListener implements PullToRefreshBase.OnRefreshListener {
    
    final FragmentNews news;
    
    NewsRefreshListener(FragmentNews news) {
        this.news = news;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        news.refreshNews();
    }
}
