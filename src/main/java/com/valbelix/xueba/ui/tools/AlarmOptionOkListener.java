/*
 * Forwards a click on its view to the alarm options activity's confirm handler and adds no logic
 * of its own.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class AlarmOptionOkListener implements View.OnClickListener {
    final AlarmOptionActivity activity;

    AlarmOptionOkListener(AlarmOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onBtnOk();
    }
}
