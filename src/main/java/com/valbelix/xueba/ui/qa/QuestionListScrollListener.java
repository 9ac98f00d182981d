/*
 * Loads more questions when the question list stops scrolling near its end.
 */
package com.valbelix.xueba.ui.qa;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class QuestionListScrollListener implements OnScrollListener {

    final QuestionListActivity activity;

    QuestionListScrollListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            // Triggers when first visible position plus visible child count reaches the adapter
            // count minus one, e.g. 30 items with first visible 25 and 4 children gives 29 >= 29.
            if (activity.contentList.getFirstVisiblePosition()
                    + activity.contentList.getChildCount() >= activity.contentList
                    .getAdapter().getCount() - 1) {
                activity.loadMoreQuestions();
            }
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

}
