/*
 * On binding to the sleep detection service, stores the service on the sleeping screen and copies
 * the service's alarm into it, so the give-up flow can later read that alarm.
 */
package com.valbelix.xueba.ui.tools;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valbelix.xueba.service.SleepDetectService;

class SleepDetectServiceConnection implements ServiceConnection {
	final SleepingActivity activity;

	SleepDetectServiceConnection(SleepingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.detectService = ((SleepDetectService.LocalBinder) binder).getService();
		if (this.activity.detectService != null) {
			// Until this runs, activity.alarm stays null, so a give-up before the connection
			// completes sees no alarm.
			this.activity.alarm = this.activity.detectService.getAlarm();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
