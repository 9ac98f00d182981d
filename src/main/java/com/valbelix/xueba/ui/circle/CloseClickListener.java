/*
 * Closes the whole screen: a click finishes the activity that owns the given comment-list
 * fragment.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final FragmentCommentList fragment;

    CloseClickListener(FragmentCommentList frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.finish();
    }

}
