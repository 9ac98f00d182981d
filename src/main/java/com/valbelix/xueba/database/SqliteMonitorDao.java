/*
 * Records per-app usage in monitor_app, one row per package per day, where the day is that day's
 * start in seconds. addUsageTime adds time and a use count to today's row, creating the row if it
 * is absent. The readers return usage for one day, or summed over a range, and attach the icon and
 * label from PackageUtils. When nothing usable matches, they fall back to a zero-usage list of
 * MonitorManager.SOCIAL_APPS. Every exception is swallowed, so a failure looks like an empty
 * result or a lost update.
 */
package com.valbelix.xueba.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.MonitorManager;
import com.valbelix.xueba.entity.AppUsage;
import com.valbelix.xueba.ui.study.FragmentWhiteList;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控数据库操作相关
 */
public class SqliteMonitorDao implements MonitorDao {
    private static MonitorDao instance;

    private Context context;
    private DatabaseAccess database;

    private SqliteMonitorDao(Context context) {
        // Holds the application context rather than the caller's, since the singleton keeps it for
        // icon and label lookups.
        this.context = context.getApplicationContext();
        this.database = DaoProvider.getDatabaseAccess(this.context);
    }

    public static MonitorDao getInstance(Context context) {
        if (instance == null) {
            synchronized (SqliteMonitorDao.class) {
                if (instance == null) {
                    instance = new SqliteMonitorDao(context);
                }
            }
        }

        return instance;
    }

    @Override
    public List<AppUsage> getRecords(int day) {
        List<AppUsage> result = new ArrayList<AppUsage>();

        Cursor cursor = null;
        try {
            // Exact match on the day's start seconds, most used time first.
            cursor = database.query("SELECT app_package, day_use_frequency, day_use_time, app_date FROM monitor_app WHERE app_date = ? ORDER BY day_use_time DESC", new String[]{String.valueOf(day)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AppUsage usage = new AppUsage(cursor);
                    // Rows whose package yields no white-list item are dropped, so they count
                    // neither in the list nor toward the fallback check.
                    FragmentWhiteList.AppInfo item = PackageUtils.createWhiteListItem(context, usage.packageName);
                    if (item != null) {
                        usage.icon = item.icon;
                        usage.label = item.label;
                        result.add(usage);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        // Fallback when no usable row exists: one zero-usage entry per social app that has a
        // white-list item, dated to the requested day.
        if (result.size() == 0) {
            for (String packageName : MonitorManager.SOCIAL_APPS) {
                FragmentWhiteList.AppInfo item = PackageUtils.createWhiteListItem(context, packageName);
                if (item != null) {
                    AppUsage usage = new AppUsage();
                    usage.packageName = item.packageName;
                    usage.dayUseFrequency = 0;
                    usage.dayUseTime = 0;
                    usage.appDate = day;
                    usage.label = item.label;
                    usage.icon = item.icon;
                    result.add(usage);
                }
            }
        }

        return result;
    }

    @Override
    public void addUsageTime(String packageName, int time, boolean isNewUse) {
        Cursor cursor = null;
        // Key of today's row, e.g. a day start of 86,400,000 ms gives 86,400.
        int todaySeconds = (int) (TimeUtil.todayStartMillis() / 1000);
        try {
            // Looks up today's row for the package; whether it exists decides between update and
            // insert.
            cursor = database.query("SELECT _id, day_use_time, day_use_frequency FROM monitor_app WHERE app_date = ? AND app_package = ?", new String[]{String.valueOf(todaySeconds), packageName});
            if (null != cursor && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int _id = cursor.getInt(0);
                    int use_time = cursor.getInt(1);
                    int use_frequency = cursor.getInt(2);
                    // Example: a row holding time 120 and 3 uses, called with time 30 and isNewUse
                    // true, becomes 150 and 4.
                    use_time += time;
                    if (isNewUse) use_frequency++;
                    ContentValues values = new ContentValues();
                    values.put("day_use_time", use_time);
                    values.put("day_use_frequency", use_frequency);
                    database.update("monitor_app", values, "_id = ?", new String[]{String.valueOf(_id)});
                }
            } else {
                // A new row starts with frequency 1 whatever isNewUse is.
                ContentValues values = new ContentValues();
                values.put("day_use_time", time);
                values.put("app_package", packageName);
                values.put("day_use_frequency", 1);
                values.put("app_date", todaySeconds);
                database.insert("monitor_app", values);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
    }

    @Override
    public List<AppUsage> queryByTime(int dayBegin, int dayEnd) {
        List<AppUsage> result = new ArrayList<AppUsage>();

        Cursor cursor = null;
        try {
            // Both bounds are exclusive, so a row dated exactly dayBegin or dayEnd is left out;
            // time and frequency are summed per package, most total time first.
            cursor = database.query("SELECT app_package, sum(day_use_frequency), sum(day_use_time) as use_time FROM monitor_app WHERE app_date > ? AND app_date < ? GROUP BY app_package ORDER BY use_time DESC",
                    new String[]{String.valueOf(dayBegin), String.valueOf(dayEnd)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AppUsage usage = new AppUsage(cursor);
                    FragmentWhiteList.AppInfo item = PackageUtils.createWhiteListItem(context, usage.packageName);
                    if (item != null) {
                        usage.icon = item.icon;
                        usage.label = item.label;
                        result.add(usage);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        if (result.size() == 0) {
            for (String packageName : MonitorManager.SOCIAL_APPS) {
                FragmentWhiteList.AppInfo item = PackageUtils.createWhiteListItem(context, packageName);
                if (item != null) {
                    // These fallback entries leave appDate unset, unlike those of getRecords.
                    AppUsage usage = new AppUsage();
                    usage.packageName = item.packageName;
                    usage.dayUseFrequency = 0;
                    usage.dayUseTime = 0;
                    usage.label = item.label;
                    usage.icon = item.icon;
                    result.add(usage);
                }
            }
        }

        return result;
    }

    @Override
    public int getDurationSince(int day) {
        int result = 0;
        Cursor cursor = null;
        try {
            // Sums the usage of the single day equal to day, not of every day from it onward; the
            // result stays 0 when there is no row or the query fails.
            cursor = database.query("SELECT sum(day_use_time) FROM monitor_app WHERE app_date = ?", new String[]{String.valueOf(day)});
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return result;
    }
}
