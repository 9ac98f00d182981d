/*
 * Handles a pick in the exceed-mode dialog. The chosen Integer is saved as int_monitor_exceed and
 * copied into MonitorManager.exceedMode, the stored and in-memory last check are cleared, and the
 * activity redraws its exceed label.
 */
package com.valbelix.xueba.ui.monitor;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.util.DialogUtils;

class ExceedDialogCallback implements DialogUtils.ItemSelectListener{
	final MonitorSettingActivity activity;

	ExceedDialogCallback(MonitorSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(OptionListAdapter.OptionItem item) {
		// item.value must hold an Integer, as every option built in exceedTime does.
		PreferenceHelper.getInstance(activity).putInt("int_monitor_exceed", ((Integer) item.value).intValue());
		PreferenceHelper.getInstance(activity).remove("long_time_monitor_check");
		MonitorManager.getInstance(activity).exceedMode = (Integer) item.value;
		MonitorManager.getInstance(activity).lastCheckTime = 0L;
		activity.refreshExceed();
	}
}
