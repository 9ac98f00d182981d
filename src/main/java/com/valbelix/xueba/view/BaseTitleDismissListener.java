/*
 * Closes the title view's menu dialog on click, if one exists and is showing.
 */
package com.valbelix.xueba.view;

import android.view.View;

class BaseTitleDismissListener implements android.view.View.OnClickListener {

    final BaseTitleView titleView;

    BaseTitleDismissListener(BaseTitleView titleView) {
        this.titleView = titleView;
    }

    @Override
    public void onClick(View v) {
        // The null check covers a menu never created, and isShowing stops a second dismiss of a
        // hidden dialog.
        if (titleView.menuDialog != null && titleView.menuDialog.isShowing()) titleView.menuDialog
                .dismiss();
    }

}
