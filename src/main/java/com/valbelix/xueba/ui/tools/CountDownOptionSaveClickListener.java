/*
 * Sends the tap to exitWithConfirm instead of saving directly.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class CountDownOptionSaveClickListener implements View.OnClickListener {
    final CountDownOptionActivity activity;

    CountDownOptionSaveClickListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.exitWithConfirm();
    }
}
