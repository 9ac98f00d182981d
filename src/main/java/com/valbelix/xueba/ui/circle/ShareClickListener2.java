/*
 * A click opens the forum list for the forum of the activity's current post. It reads
 * activity.post at click time, so the post must already be set.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

import com.valbelix.xueba.util.UiUtil;

class ShareClickListener2 implements View.OnClickListener {

    final FragmentCommentList fragment;

    ShareClickListener2(FragmentCommentList frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        UiUtil.openForumList(fragment.context, fragment.activity.post.forumId,
                null, null);
    }

}
