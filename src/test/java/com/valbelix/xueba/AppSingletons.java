package com.valbelix.xueba;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

/**
 * Test helper: Robolectric keeps one class loader for many tests, so the app's singletons would
 * carry the first test's Application (its database, preferences and user) into the next tests,
 * and the local broadcast manager would keep delivering to the screens of earlier tests.
 * reset() drops them, and the whitelists AppMonitor builds once; the next getInstance(context)
 * makes them afresh for the current test.
 */
public final class AppSingletons {

    private static final String[] HOLDERS = {
            "android.support.v4.content.LocalBroadcastManager",
            "com.valbelix.lib.util.PreferenceHelper",
            "com.valbelix.xueba.config.AccountManager",
            "com.valbelix.xueba.config.ThemeManager",
            "com.valbelix.xueba.config.QqShareManager",
            "com.valbelix.xueba.config.QaCategoryManager",
            "com.valbelix.xueba.config.EmotionText",
            "com.valbelix.xueba.config.EmoticonManager",
            "com.valbelix.xueba.config.AppStatusChecker",
            "com.valbelix.xueba.config.DeviceIdentity",
            "com.valbelix.xueba.config.PickImageManager",
            "com.valbelix.xueba.config.BitmapCache",
            "com.valbelix.xueba.config.MessageCountManager",
            "com.valbelix.xueba.config.MonitorManager",
            "com.valbelix.xueba.db.SessionDao",
            "com.valbelix.xueba.util.AppMonitor",
            "com.valbelix.xueba.config.StudyUtils",
            "com.valbelix.xueba.database.StudyRecordDao",
            "com.valbelix.xueba.database.SqliteQuestionDao",
            "com.valbelix.xueba.database.CategoryDaoImpl",
            "com.valbelix.xueba.database.SqliteFavorDao",
            "com.valbelix.xueba.database.TaskDao",
            "com.valbelix.xueba.database.SqliteDatabaseAccess",
            "com.valbelix.xueba.database.AppDataDao",
            "com.valbelix.xueba.database.SqliteCircleStore",
            "com.valbelix.xueba.database.DownloadRecordDao",
            "com.valbelix.xueba.database.AlarmDaoImpl",
            "com.valbelix.xueba.database.SqliteLessonDao",
            "com.valbelix.xueba.database.SqliteMonitorDao",
    };

    private AppSingletons() {
    }

    /**
     * Sets the holders' singleton fields (their instance, a kept Context, the device sign, the
     * cached whitelists) back to null; other static fields, locks included, stay as they are.
     */
    public static void reset() {
        // the earlier tests' background tasks end first (for at most five seconds): running on,
        // they would make the singletons afresh with an earlier test's Application
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0; round < 500 && tasks.getActiveCount() > 0; round++) {
            LockSupport.parkNanos(10_000_000);
        }
        for (String name : HOLDERS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    boolean held = field.getName().toLowerCase().contains("instance")
                            || field.getType().getName().equals("android.content.Context")
                            || field.getName().equals("deviceSign")
                            || field.getName().endsWith("Whitelist");
                    if (held && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
