/*
 * Handles the warning dialog shown from onCheckedChanged. On confirm it writes the switch state it
 * captured to boolean_monitor_on and asks MonitorService to start. Cancelling changes neither the
 * preference nor the service.
 */
package com.valbelix.xueba.ui.monitor;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.util.DialogUtils;

class SwitchConfirmCallback implements DialogUtils.ConfirmListener {
    final MonitorSettingActivity activity;
    final boolean monitorOn;

    SwitchConfirmCallback(MonitorSettingActivity activity, boolean monitorOn) {
        this.activity = activity;
        this.monitorOn = monitorOn;
    }

    @Override
    public void onConfirm() {
        PreferenceHelper.getInstance(activity).putBoolean("boolean_monitor_on", monitorOn);
        MonitorService.requestStart(activity);
    }

    @Override
    public void onCancel() {
    }
}
