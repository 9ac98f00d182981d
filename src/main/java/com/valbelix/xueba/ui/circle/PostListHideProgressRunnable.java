package com.valbelix.xueba.ui.circle;

import android.view.View;

class PostListHideProgressRunnable implements Runnable {

    final PostListActivity owner;

    PostListHideProgressRunnable(PostListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // GONE rather than INVISIBLE, so the night mode hint no longer takes layout space.
        owner.nightModeHintView.setVisibility(View.GONE);
    }
}
