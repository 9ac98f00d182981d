/*
 * Loads more answers when the detail list comes to rest near its end.
 */
package com.valbelix.xueba.ui.qa;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

class QuestionDetailScrollListener implements OnScrollListener {

    final QuestionDetailActivity activity;

    QuestionDetailScrollListener(QuestionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            // True once the visible rows reach the second-to-last adapter item: with 20 items,
            // first visible 12 and 7 children, 12 + 7 = 19 >= 19, so loading starts.
            if (activity.listView.getFirstVisiblePosition() + activity.listView.getChildCount() >= activity.listView
                    .getAdapter().getCount() - 1) {
                activity.loadMoreAnswers();
            }
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

}
