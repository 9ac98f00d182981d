/*
 * Turns a pull-to-refresh gesture on the question list into a call to refreshQuestions on the
 * owning activity, whichever refresh view fired.
 */
package com.valbelix.xueba.ui.qa;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class QuestionListRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    final QuestionListActivity activity;

    QuestionListRefreshListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.refreshQuestions();
    }
}
