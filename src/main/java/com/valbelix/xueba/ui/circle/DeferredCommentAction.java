/*
 * Confirm listener that holds a ban request's type, content and position. On confirm, it passes
 * them to FragmentCommentList.banAction; cancelling does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;

    class DeferredCommentAction implements DialogUtils.ConfirmListener {
        final FragmentCommentList list;
        final int type;
        final String content;
        /**
         * The position is captured when the listener is built and is not updated afterwards.
         */
        final int position;

        DeferredCommentAction(FragmentCommentList list, int type, String content, int position) {
            this.list = list;
            this.type = type;
            this.content = content;
            this.position = position;
        }

        @Override
        public void onConfirm() {
            list.banAction(type, content, position);
        }

        @Override
        public void onCancel() {
            // Do nothing
        }
    }
