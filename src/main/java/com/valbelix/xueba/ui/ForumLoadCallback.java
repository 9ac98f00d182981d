/*
 * Receives the forum's API result, casts it to ApiResult and passes it to onDataLoaded. That
 * method calls j() on the fragment's pull list view, and refreshes the adapter only when the
 * result type is 0.
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.util.ApiRequest.ResultCallback;
import com.valbelix.xueba.request.loader.ApiResult;

class ForumLoadCallback implements ResultCallback {

    final FragmentTabForum forumFragment;
    
    ForumLoadCallback(FragmentTabForum forum) {
        forumFragment = forum;
    }
    
    @Override
    public void onResult(Object result) {
        onDataLoaded((ApiResult) result);
    }

    @Override
    public void onStart() {
        
    }

    public void onDataLoaded(ApiResult result) {
        forumFragment.pullListView.j();
        // Any nonzero type leaves the adapter's current rows as they were.
        if (result.type == 0) {
            forumFragment.adapter.refresh();
        }
    }
}
