/*
 * Forwards comment row actions from a CommentAdapter to a FragmentCommentList. A reply shows the
 * host activity's keyboard, a like passes the tapped view to likePost, and a delete passes the
 * comment to deleteComment.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

import com.valbelix.xueba.adapter.CommentAdapter;
import com.valbelix.xueba.entity.circle.Comment;

class CommentAdapterListener implements CommentAdapter.CommentActionListener {
    final FragmentCommentList list;

    CommentAdapterListener(FragmentCommentList list) {
        this.list = list;
    }

    @Override
    public void onReplyComment(Comment comment) {
        list.activity.showKeyboard();
    }

    @Override
    public void onLikeClick(View view) {
        list.likePost(view);
    }

    @Override
    public void onDeleteComment(Comment comment) {
        list.deleteComment(comment);
    }
}
