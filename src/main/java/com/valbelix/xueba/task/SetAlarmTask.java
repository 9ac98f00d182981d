/*
 * Sets up alarms in a background step by calling AlarmScheduler.refreshAlarms and then initAlarms,
 * logging how many milliseconds each call took.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.util.AlarmScheduler;

public class SetAlarmTask extends ApiRequest<Void, Void, Void> {
	Context appContext;
	
	public SetAlarmTask(Context context) {
		// Only the application context is held, so the task keeps no reference to an Activity.
		appContext = context.getApplicationContext();
	}
	
	public static void start(Context context) {
		new SetAlarmTask(context).execute();
	}

	@Override
	protected Void doInBackground() {
		return setAlarms();
	}

	protected Void setAlarms() {
		long start = System.currentTimeMillis();
		AlarmScheduler.refreshAlarms(appContext);
		long end = System.currentTimeMillis();
		Logger.log("SetAlarmTask", end - start);
		AlarmScheduler.initAlarms(appContext);
		Logger.log("SetAlarmTask", System.currentTimeMillis() - end);
		return null;
	}
	
}
