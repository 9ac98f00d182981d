/*
 * Handles a refresh result for the comment list that the fragment and its activity share. A normal
 * refresh replaces the adapter's contents. While the activity's spareFlag is set, the returned
 * page is inserted below the first row instead. spareIndex, needRefresh, spareCount and spareFlag
 * live on the activity, so this callback and the fragment's refresh() drive each other through
 * that state.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.CommentAdapter;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback for a refresh. It replaces the list, or, while spareFlag is set, inserts the
 * earlier page near the top.
 */
class CommentRefreshListener implements ApiRequest.ResultCallback<ApiResult> {

    final FragmentCommentList fragment;

    CommentRefreshListener(FragmentCommentList frag) {
        fragment = frag;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void handleResult(ApiResult result) {
        fragment.pullToRefreshList.onRefreshComplete();
        // Cleared first so that the empty-page branch below can set it again before it triggers
        // another refresh.
        fragment.activity.needRefresh = false;
        if (result.type == 0) {
            @SuppressWarnings("unchecked")
            List<Comment> commentList = (List<Comment>) result.data;
            fragment.activity.spareIndex = fragment.getFirstFloor(commentList);
            if (!fragment.activity.spareFlag) {
                if (commentList != null && commentList.size() > 0) {
                    // The post itself becomes row 0 when createPostComment builds one. The
                    // comments follow it.
                    Comment comment = fragment.createPostComment();
                    if (comment != null)
                        commentList.add(0, comment);
                    if(fragment.order == 1) {
                        fragment.activity.updateReplyBar();
                    }
                    fragment.updateHeader(false);
                    ((CommentAdapter) fragment.adapter).refresh(commentList,
                            fragment.activity.post, fragment.adList);
                } else if (fragment.activity.spareCount <= 1) {
                    // Reached when the page is empty and no earlier page is left to try. The list
                    // may end up holding only the post comment, or nothing at all.
                    Comment comment = fragment.createPostComment();
                    if (commentList == null)
                        commentList = new ArrayList<>();
                    if (comment != null)
                        commentList.add(0, comment);
                    if(fragment.order == 1) {
                        fragment.activity.updateReplyBar();
                    }
                    fragment.updateHeader(false);
                    ((CommentAdapter) fragment.adapter).refresh(commentList,
                            fragment.activity.post, fragment.adList);
                } else {
                    // nothing on this page, step back one page and reload
                    fragment.activity.needRefresh = true;
                    // Each empty page moves back one page and refreshes again. Example: spareCount
                    // 3 with pages 3 and 2 empty gives 3→2→1, and then the branch above shows the
                    // post alone.
                    fragment.activity.spareCount--;
                    fragment.dataSource = null;
                    fragment.refresh();
                }
            } else {
                if (commentList != null && commentList.size() > 0) {
                    // Position 1 keeps the adapter's first row on top. spareFlag is cleared only
                    // when items arrived, so an empty reply leaves insert mode on for the next
                    // result.
                    fragment.adapter.insertItems(1, commentList);
                    fragment.activity.spareFlag = false;
                }
            }
        } else if (result.type == 1) {
            ToastHelper.show(fragment.context, R.string.http_request_failed);
        }
    }

}
