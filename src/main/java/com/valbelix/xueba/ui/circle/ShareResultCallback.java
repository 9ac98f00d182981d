/*
 * Jump-page listener for the dialog opened by ShareClickListener. Selecting a page stores it in
 * spareCount, marks the activity for refresh and switches to tab 0. Both outcomes clear focus from
 * the comment box and hide the keyboard.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.TextInputHelper;

    class ShareResultCallback implements DialogUtils.JumpPageListener {
        final ShareClickListener owner;

        ShareResultCallback(ShareClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onPageSelected(int page) {
            owner.activity.spareCount = page;
            owner.activity.needRefresh = true;
            owner.activity.titleView.setCurrentTab(0);
            owner.activity.contentEdit.clearFocus();
            TextInputHelper.hideKeyboard(owner.activity, owner.activity.contentEdit);

        }

        @Override
        public void onCancel() {
            owner.activity.contentEdit.clearFocus();
            TextInputHelper.hideKeyboard(owner.activity, owner.activity.contentEdit);
        }
    }
