/*
 * Runs the countdown editor's onBtnOk when the OK button is tapped.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class CountDownOptionOkClickListener implements View.OnClickListener {
    final CountDownOptionActivity activity;

    CountDownOptionOkClickListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBtnOk();
    }
}
