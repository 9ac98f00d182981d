/*
 * Closes the activity's tomato dialog on click; the null and isShowing checks make the click
 * harmless when no dialog exists or it is already closed.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class StudyDialogDismissListener implements View.OnClickListener {
    final StudyActivity activity;

    StudyDialogDismissListener(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.tomatoDialog != null && activity.tomatoDialog.isShowing()) {
            activity.tomatoDialog.dismiss();
        }
    }
}
