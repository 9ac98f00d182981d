/*
 * Tracks how long the foreground app has been used today and reacts once a daily limit is passed.
 * startMonitor records the current foreground package and a start time. checkMonitoredApp is
 * called repeatedly: when the foreground package changes, it adds the finished session's seconds
 * to the usage cache, reloads today's stored total and starts a new session. stopMonitor flushes
 * the open session. The reaction depends on exceedMode: a hint once a day, a hint after a switch,
 * a notification once a day, or sending the user home with a hint.
 */
package com.valbelix.xueba.config;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.receiver.MonitorReceiver;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.ui.monitor.MonitorHintActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.TimeUtil;

public class MonitorManager {
	
	private static MonitorManager instance = null;
	
	public static final String[] SOCIAL_APPS= {
		"com.tencent.mm",
		"com.tencent.mobileqq",
		"com.sina.weibo",
		"com.qzone",
		"com.renren.mobile.android",
		"com.baidu.tieba"
	};
	
	public static MonitorManager getInstance(Context context) {
		if (instance == null) {
			synchronized (QqShareManager.class) {
				if (instance == null) {
					instance = new MonitorManager(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Set when the foreground moves between two packages that are both not this app; only mode 2
	 * reads it, and clearAppSwitch resets it.
	 */
	private boolean appSwitched = false;
	/**
	 * Guards startMonitor so that a repeated call does not reset the session start.
	 */
	private boolean monitoring = false;
	private String currentApp = null;
	private long startTime = 0;
	/**
	 * Seconds already recorded in the cache since today's start, refreshed at each app switch;
	 * adding the live session's seconds gives today's total.
	 */
	private int savedTime = 0;
	
	/**
	 * Daily limit in seconds (default 3600, one hour); exceedMode defaults to 4, the notification
	 * mode; lastCheckTime holds the millis of the last once-a-day reaction.
	 */
	public int monitorDuration = 0;
	public int exceedMode = 4;
	public long lastCheckTime;
	
	private MonitorManager(Context context) {
		monitorDuration = PreferenceHelper.getInstance(context).getInt("int_monitor_time", 3600);
		lastCheckTime = PreferenceHelper.getInstance(context).getLong("long_time_monitor_check", 0L);
		exceedMode = PreferenceHelper.getInstance(context).getInt("int_monitor_exceed", 4);
	}
	
	public void clearAppSwitch() {
		appSwitched = false;
	}
	
	public void clearMonitoring() {
		monitoring = false;
	}
	
	public void startMonitor(Context context) {
		Logger.debug("MonitorUtils", "=======startMonitor========");
		// The receiver is started on every call, but when no foreground package can be read,
		// monitoring stays false so a later call retries the session start.
		MonitorReceiver.startMonitoring(context);
		if (!monitoring) {
			String packageName = AppMonitor.getForegroundPackage(context);
			if (packageName == null) return;
			startTime = System.currentTimeMillis();
			currentApp = packageName;
		}
		monitoring = true;
	}
	
	public void stopMonitor(Context context) {
		Logger.debug("MonitorUtils", "=======stopMonitor========");
		long currentTime = System.currentTimeMillis();
		// Needs a positive elapsed time and a known app that is not whitelisted; sessions of 86400
		// s (a day) or more are not recorded.
		if (currentTime > startTime && currentApp != null && !AppMonitor.getWhiteList(context, false).contains(currentApp)) {
			int duration = (int)((currentTime - startTime) / 1000);
			if (duration < 86400) {
				DaoProvider.getCacheDao(context).addUsageTime(currentApp, duration, true);
			}
		}
		MonitorReceiver.stopMonitoring(context);
		monitoring = false;
	}
	
	public void checkMonitoredApp(Context context) {
		String packageName = AppMonitor.getForegroundPackage(context);
		if (TextUtils.isEmpty(packageName)) return;
		
		// When this app is in front, the check returns without counting anything. Below API 20
		// (KITKAT_WATCH) that test is replaced: the check returns only when the top activity is
		// the hint screen.
		boolean topFinal = context.getPackageName().equals(packageName);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			ComponentName topActivity = AppMonitor.getTopActivity(context);
			topFinal = MonitorHintActivity.class.getName().equals(topActivity.getClassName());
		}
		
		if (topFinal) {
			return;
		}
		
		long current = System.currentTimeMillis();
		
		// Crossing midnight drops the old session unrecorded, so the switch branch below sees
		// currentApp null and treats this as a fresh start.
		if (!TimeUtil.isSameDay(System.currentTimeMillis(), startTime)) {
			currentApp = null;
			startTime = current;
		}
		
		if (!packageName.equals(currentApp)) {			
			// With no previous app (first check or a new day), the service is asked to start and
			// nothing is recorded.
			if (currentApp == null) {
				MonitorService.requestStart(context);
			}else {
				if (!AppMonitor.getWhiteList(context, false).contains(currentApp)) {
					// For example, a start at 10:00:00 and a check at 10:05:30 add 330 s for the
					// previous app.
					int duration = (int)((current - startTime) / 1000);
					if (duration < 86400) {
						DaoProvider.getCacheDao(context).addUsageTime(currentApp, duration, true);
					}else {
						currentApp = null;
						startTime = current;
					}
				}
			}
			
			// currentApp still holds the previous package at this point.
			if (!context.getPackageName().equals(packageName) && !context.getPackageName().equals(currentApp)) {
				appSwitched = true;
			}
			
			long todayMillis = TimeUtil.todayStartMillis();
			// Reads today's total after the previous session was added, so savedTime already
			// includes it; today's start is converted from millis to seconds for the query.
			savedTime = DaoProvider.getCacheDao(context).getDurationSince((int)(todayMillis / 1000));
			
			currentApp = packageName;
			startTime = current;
		}
		
		if (!AppMonitor.getWhiteList(context, false).contains(packageName)) {
			int monitorTime = monitorDuration;
			
			// For example, savedTime 3500 s plus 200 s live gives 3700, which exceeds the default
			// 3600, so the mode's reaction runs.
			int currentTime = (int)((current - startTime) / 1000);
			int timeTotal = savedTime + currentTime;
			
			Logger.debug("MonitorUtils","timeTotal=" + timeTotal + ", monitorTime=" + monitorTime);
			
			if (timeTotal > monitorTime) {
				int type = exceedMode;
				
				int status = AppStatus.getStatus(context);
				// AppStatus values 6 and 3 suppress any reaction.
				if (status == 6 ||
						status == 3) {
					return;
				}
				
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// No reaction while a call is ringing or active.
				if (telephonyManager != null && TelephonyManager.CALL_STATE_IDLE != telephonyManager.getCallState()) {
					return;
				}
				
				if (1 == type) {
					// Modes 1 and 4 fire at most once per calendar day and persist lastCheckTime,
					// so the rule holds across restarts. Mode 2 hints on every check while
					// appSwitched stays set. Any other mode sends the user home and hints on every
					// check.
					if (!TimeUtil.isSameDay(System.currentTimeMillis(), lastCheckTime)) {
						AppMonitor.startMonitorHint(context);
						lastCheckTime = System.currentTimeMillis();
						PreferenceHelper.getInstance(context).putLong("long_time_monitor_check", lastCheckTime);
					}
				}else if(2 == type) {
					if (appSwitched) {
						AppMonitor.startMonitorHint(context);
					}
				}else if (4 == type) {
					if (!TimeUtil.isSameDay(System.currentTimeMillis(), lastCheckTime)) {
						NotificationHelper.showPhoneUsageWarning(context, timeTotal);
						lastCheckTime = System.currentTimeMillis();
						PreferenceHelper.getInstance(context).putLong("long_time_monitor_check", lastCheckTime);
					}
				}else {
					AppMonitor.goHome(context);
					AppMonitor.startMonitorHint(context);
				}
			}
		}
	}
}
