/*
 * Static factory that returns each DAO by calling the matching implementation's
 * getInstance(context), and holds no state of its own. Several method names differ from the type
 * they return; for example, getAccountDao yields a LessonDao and getCircleStore yields an
 * AlarmDao, so choose by return type.
 */
package com.valbelix.xueba.database;

import android.content.Context;

/**
 * Dao 工厂类
 */
public class DaoProvider {

    /**
     * SqliteDatabaseAccess keeps one shared instance opened with the application context, so only
     * the context from the very first call is used.
     */
    public static DatabaseAccess getDatabaseAccess(Context context) {
        return SqliteDatabaseAccess.getInstance(context);
    }

    public static LessonDao getAccountDao(Context context) {
        return SqliteLessonDao.getInstance(context);
    }

    public static CategoryDao getSettingsDao(Context context) {
        return CategoryDaoImpl.getInstance(context);
    }

    public static TaskSource getNoticeDao(Context context) {
        return TaskDao.getInstance(context);
    }

    public static ListingStore getListingStore(Context context) {
        return SqliteFavorDao.getInstance(context);
    }

    public static AppDataSource getUserDao(Context context) {
        return AppDataDao.getInstance(context);
    }

    public static MonitorDao getCacheDao(Context context) {
        return SqliteMonitorDao.getInstance(context);
    }

    public static ReminderDao getTaskDao(Context context) {
        return StudyRecordDao.getInstance(context);
    }

    /**
     * 学霸圈帖子相关表
     */
    public static CircleDao getCircleDao(Context context) {
        return SqliteCircleStore.getInstance(context);
    }

    public static QuestionDao getMessageDao(Context context) {
        return SqliteQuestionDao.getInstance(context);
    }

    public static AlarmDao getCircleStore(Context context) {
        return AlarmDaoImpl.getInstance(context);
    }
}
