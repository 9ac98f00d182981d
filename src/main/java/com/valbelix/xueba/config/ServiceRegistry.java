package com.valbelix.xueba.config;

import android.app.Service;

/**
 * Holds the alarm service that is running now (AlarmService or GetUpAlarmService); each
 * registers in onCreate and drops its entry in onDestroy.
 */
public class ServiceRegistry {

	private static Service runningService;

	public static synchronized void register(Service service) {
		runningService = service;
	}

	public static synchronized void unregister() {
		runningService = null;
	}
}
