/*
 * Pull-to-refresh listener that forwards each pull on the feed list to the fragment's refresh
 * method, ignoring which view fired it.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class FragmentPhotoFeedRefreshListener implements PullToRefreshBase.OnRefreshListener {

    final FragmentPhotoFeed fragment;

    FragmentPhotoFeedRefreshListener(FragmentPhotoFeed fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        fragment.refresh();
    }
}
