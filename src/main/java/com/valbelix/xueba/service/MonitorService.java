/*
 * Keeps a screen receiver registered for the service's lifetime and forwards start and stop
 * requests to MonitorManager. requestStart sends MONITOR_START only when the "boolean_monitor_on"
 * preference is true, which is also its default. requestStop sends MONITOR_STOP, which stops
 * monitoring and then the service. While the service lives, screen-on starts monitoring,
 * screen-off stops it, and a clock change clears and restarts it.
 */
package com.valbelix.xueba.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.MonitorManager;

public class MonitorService extends BaseService {
    private ScreenReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF reach only receivers registered at runtime, so
        // these events are seen only while this service exists.
        screenReceiver = new ScreenReceiver();
        screenReceiver.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valbelix.xueba.action.MONITOR_START".equals(action)) {
                startMonitoring();
            } else if ("com.valbelix.xueba.action.MONITOR_STOP".equals(action)) {
                stopMonitoring();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister is guarded by the registered flag, so an extra call does nothing.
        if (screenReceiver != null) {
            screenReceiver.unregister();
        }
    }

    private void startMonitoring() {
        MonitorManager.getInstance(this).startMonitor(this);
        // On API 17 and below, the service runs in the foreground with an empty Notification.
        if (Build.VERSION.SDK_INT <= 17) {
            startForeground(1, new Notification());
        }
    }

    private void stopMonitoring() {
        MonitorManager.getInstance(this).stopMonitor(this);
    }

    public static void requestStart(Context context) {
        // The preference defaults to true, so monitoring starts unless it has been explicitly
        // turned off.
        if (PreferenceHelper.getInstance(context).getBoolean("boolean_monitor_on", true)) {
            Intent intent = new Intent("com.valbelix.xueba.action.MONITOR_START");
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
    }

    public static void requestStop(Context context) {
        Intent intent = new Intent("com.valbelix.xueba.action.MONITOR_STOP");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    class ScreenReceiver extends BroadcastReceiver {
        /**
         * Prevents double registration and prevents unregistering a receiver that is not
         * registered, which unregisterReceiver rejects with an exception.
         */
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                MonitorManager.getInstance(context).startMonitor(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                MonitorManager.getInstance(context).stopMonitor(context);
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // A clock change clears the monitor state before restarting, so monitoring resumes
                // against the new time.
                MonitorManager.getInstance(context).clearMonitoring();
                MonitorManager.getInstance(context).startMonitor(context);
            }

        }

        public void register() {
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                // Priority only affects ordering among receivers of ordered broadcasts.
                filter.setPriority(1000);
                // Calls the enclosing service's registerReceiver, so the registration is tied to
                // the service's context and must be undone before the service is destroyed.
                registerReceiver(this, filter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                unregisterReceiver(this);
            }
        }
    }
}
