/*
 * Pull-to-refresh listener that forwards each pull on the photo list to the fragment's refresh
 * method, ignoring the view passed in.
 */
package com.valbelix.xueba.ui.photo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class FragmentPhotoRefreshListener implements PullToRefreshBase.OnRefreshListener {

    final FragmentPhoto fragment;

    FragmentPhotoRefreshListener(FragmentPhoto fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        fragment.refresh();
    }
}
