/*
 * Option-list listener that starts a ban confirmation on a FragmentCommentList, using type 1, the
 * stored content and the chosen option's value.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

    class CommentItemClickHandler implements DialogUtils.ItemSelectListener {
        final FragmentCommentList list;
        final String content;

        CommentItemClickHandler(FragmentCommentList list, String content) {
            this.list = list;
            this.content = content;
        }

        @Override
        public void onItemSelected(OptionListAdapter.OptionItem item) {
            // The cast throws ClassCastException unless item.value holds an Integer.
            list.confirmBan(1, content, (Integer) item.value);
        }
    }
