package com.valbelix.xueba.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Method;

/**
 * Keeps the screen on while an alarm rings, and pulls the notification shade up over the alarm
 * screen.
 */
public class AlarmAlertHelper {

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Wakes the screen and holds it on until release; a second acquire keeps the held lock.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquire(Context context) {
		if (wakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "xueba:alarm");
		wakeLock.acquire();
	}

	public static synchronized void release() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * The status bar service has no public API; its collapse method is called by name
	 * (collapsePanels from API 17, collapse before). Needs EXPAND_STATUS_BAR; a failure is
	 * ignored.
	 */
	public static void collapseStatusBar(Context context) {
		try {
			Object statusBar = context.getSystemService("statusbar");
			if (statusBar == null) {
				return;
			}
			String name = Build.VERSION.SDK_INT >= 17 ? "collapsePanels" : "collapse";
			Method collapse = statusBar.getClass().getMethod(name);
			collapse.invoke(statusBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
