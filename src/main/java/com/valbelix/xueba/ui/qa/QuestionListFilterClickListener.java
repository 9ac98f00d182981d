/*
 * Toggles membership of the question list's forum on click: it asks the circle DAO whether the
 * forum is joined, passing 1 and the forum id, then quits if so and joins otherwise.
 */
package com.valbelix.xueba.ui.qa;

import android.view.View;
import android.view.View.OnClickListener;

import com.valbelix.xueba.database.DaoProvider;

class QuestionListFilterClickListener implements OnClickListener {

    final QuestionListActivity activity;

    QuestionListFilterClickListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (DaoProvider.getCircleDao(activity).isJoined(1,
                activity.forum.forumId)) {
            activity.quitForum(activity.forum);
        } else {
            activity.joinForum(activity.forum);
        }
    }
}
