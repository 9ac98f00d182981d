/*
 * Option-list listener that asks SubCommentListActivity to confirm a ban of type 1 for the stored
 * content, using the chosen option's value.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.util.DialogUtils;

    class SubCommentClickHandler implements DialogUtils.ItemSelectListener {
        final SubCommentListActivity activity;
        final String content;

        SubCommentClickHandler(SubCommentListActivity activity, String content) {
            this.activity = activity;
            this.content = content;
        }

        @Override
        public void onItemSelected(OptionListAdapter.OptionItem item) {
            // Throws ClassCastException unless item.value is an Integer.
            activity.confirmBan(1, content, (Integer) item.value);
        }
    }
