/*
 * Maps the repeat switch to originalRepeat, 1 when on and 0 when off, and keeps it exclusive with
 * the top switch.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.view.SwitchButton;

class CountDownSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final CountDownOptionActivity activity;

    CountDownSwitchListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean checked) {
        if (checked) {
            activity.originalRepeat = 1;
            // Turning repeat on switches pinning off, just as the lesson switch turns repeat off
            // when pinning.
            activity.topSwitch.setChecked(false);
        } else {
            activity.originalRepeat = 0;
        }
    }
}
