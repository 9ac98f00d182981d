/*
 * Closes the alarm options screen on a click, but only when the activity reports no unsaved
 * changes; otherwise this handler does nothing.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class AlarmOptionCloseListener implements View.OnClickListener {
    final AlarmOptionActivity activity;

    AlarmOptionCloseListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.hasUnsavedChanges()) {
            this.activity.finish();
        }
    }
}
