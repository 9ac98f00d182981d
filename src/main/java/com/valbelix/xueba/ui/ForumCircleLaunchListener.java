/*
 * On any click, starts CustomCircleActivity with an explicit Intent created and launched from the
 * forum fragment's context, regardless of which view was pressed.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.valbelix.xueba.ui.circle.CustomCircleActivity;

class ForumCircleLaunchListener implements OnClickListener {
    final FragmentTabForum forumFragment;
    
    ForumCircleLaunchListener(FragmentTabForum forum) {
        forumFragment = forum;
    }

    @Override
    public void onClick(View v) {
        Intent customIntent = new Intent(forumFragment.context, CustomCircleActivity.class);
        forumFragment.context.startActivity(customIntent);
    }

}
