/*
 * Scroll listener for a SubCommentListActivity's list. When scrolling stops near the end, it loads
 * the next page. When a finger drag starts, it hides the keyboard and the emotion picker.
 */
package com.valbelix.xueba.ui.circle;

import android.widget.AbsListView;

import com.valbelix.xueba.util.TextInputHelper;

class CommentScrollListener implements AbsListView.OnScrollListener {
    final SubCommentListActivity activity;

    CommentScrollListener(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The next page loads once the visible range reaches the next-to-last row. For
            // example, a first visible position of 10 plus 9 children gives 19, which meets an
            // adapter count of 20 minus 1.
            if (activity.listView.getFirstVisiblePosition() + activity.listView.getChildCount() >= activity.listView.getAdapter().getCount() - 1) {
                activity.loadNextPage();// 如果滚动到最后一行
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            TextInputHelper.hideKeyboard(activity, activity.replyEdit);
            activity.emotionPicker.hide();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
