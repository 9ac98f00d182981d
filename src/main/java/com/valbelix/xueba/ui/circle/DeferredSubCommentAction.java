/*
 * Confirm listener that keeps a ban request's type, content and position. On confirm, it hands
 * them to SubCommentListActivity.requestBan; cancelling does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;

    class DeferredSubCommentAction implements DialogUtils.ConfirmListener {
        final SubCommentListActivity activity;
        final int type;
        final int position;
        final String content;

        /**
         * The constructor takes content before position, although the fields declare position
         * first.
         */
        DeferredSubCommentAction(SubCommentListActivity activity, int type, String content, int position) {
            this.activity = activity;
            this.type = type;
            this.content = content;
            this.position = position;
        }

        @Override
        public void onConfirm() {
            activity.requestBan(type, content, position);
        }

        @Override
        public void onCancel() {
            // Do nothing
        }
    }
