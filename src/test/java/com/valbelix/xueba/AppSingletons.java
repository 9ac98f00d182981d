package com.valbelix.xueba;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: Robolectric keeps one class loader for many tests, so the app's singletons would
 * carry the first test's Application (its database, preferences and user) into the next tests.
 * reset() drops them; the next getInstance(context) makes them afresh for the current test.
 */
public final class AppSingletons {

    private static final String[] HOLDERS = {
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

    /** Sets the static, non-final object fields of the app's singleton holders back to null. */
    public static void reset() {
        for (String name : HOLDERS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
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
