/*
 * Static helpers for study and alarm actions: a score-to-rank lookup backed by a threshold table,
 * two snooze actions, and the starts of forced study and sleep mode. The rank table is parsed once
 * into a static array from preferences or a bundled asset and kept for the life of the process.
 * The alarm actions follow a shared pattern: they check or set the app status through AppStatus,
 * schedule or clear the snooze with AlarmScheduler, update notifications, and start the services
 * and activity for the new mode.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.ui.tools.SleepingActivity;

import java.util.HashMap;
import java.util.Map;

public class StudyUtils {
    /**
     * The index is the rank and the value the lowest score for it; the array is null until the
     * first call.
     */
    private static int[] studyRanks = null;

    public static int getStudyRank(Context context, int score) {
        Logger.log("StudyUtils", score);
        if (null == studyRanks) {
            studyRanks = new int[100];
            String json = PreferenceHelper.getInstance(context).getString("study_rank", null);
            if (null == json) {
                json = AppUtils.readAssetText(context, "text/study_rank");
            }

            // The text is reduced to "rank:threshold" pairs by removing spaces, quotes and the
            // outer brackets, so {"1": 0, "2": 200} sets studyRanks[1] = 0 and studyRanks[2] =
            // 200.
            json = json.replaceAll(" ", "");
            json = json.replaceAll("\"", "");
            json = json.substring(1, json.length() - 1);
            String[] rankArray = json.split(",");
            // A malformed pair stops the parse but keeps the slots already filled, and the array
            // is not re-read on later calls.
            try {
                for (String str : rankArray) {
                    String[] rank = str.split(":");
                    int rankNum = Integer.valueOf(rank[0]);
                    int rankStartNum = Integer.valueOf(rank[1]);
                    // Ranks of 100 or more are ignored to stay inside the array.
                    if (rankNum < 100) {
                        studyRanks[rankNum] = rankStartNum;
                    }
                }
            } catch (Exception e) {

            }
        }

        // The rank is the last consecutive index from 1 whose threshold is at or below the score,
        // and a score below studyRanks[1] gives 0. Unset slots after rank 1 hold 0 and end the
        // climb. With only the table above filled, a score of 300 gives 2.
        int rank = 0;
        for (int i = 1; i < 100 && (i == 1 || studyRanks[i] > 0) && score >= studyRanks[i]; i++) {
            rank = i;
        }

        return rank;
    }

    /**
     * 推迟五分钟提醒
     */
    public static void postponeAlarmFiveMinutes(Context context, Alarm alarm) {
        // Skips the action when snoozing is off or the status is already 11, so a repeated tap
        // does not move the alarm again.
        if (alarm.snoozeEnabled && AppStatus.getStatus(context) != 11) {
            AppStatus.setStatus(context, 11);
            // 5 minutes
            long time = System.currentTimeMillis() + 300000L;
            AlarmScheduler.setSnooze(context, alarm.alarmId, time);
            NotificationHelper.showSnoozeNotification(context, alarm, time);
            ToastHelper.show(context,
                    String.format("推迟 %d 分钟再次提醒", 5));
        }
    }

    /**
     * 推迟十分钟提醒
     */
    public static void postponeAlarmTenMinutes(Context context, Alarm alarm) {
        // Same guard as the five-minute snooze but with status 2, and it shows the sleep snooze
        // notification instead.
        if (alarm.snoozeEnabled && AppStatus.getStatus(context) != 2) {
            AppStatus.setStatus(context, 2);
            // 10 minutes
            long time = System.currentTimeMillis() + 600000L;
            AlarmScheduler.setSnooze(context, alarm.alarmId, time);
            NotificationHelper.showSleepSnooze(context, alarm, time);
            ToastHelper.show(context, "推迟 10 分钟再次提醒");
        }
    }

    /**
     * 开始强制学习
     */
    public static void startForcedStudy(Context context, Alarm alarm) {
        final long nowSeconds = ToastHelper.currentTimeMillis() / 1000;
        // Times are in seconds, so a 30-minute studyTime gives an offset of 1800 and an end 1800
        // seconds after the start.
        final int offset = alarm.studyTime * 60;

        AlarmScheduler.setSnooze(context, -1, -1L);
        NotificationHelper.cancelNotification(context, 100);
        MonitorTask meditationTask = new MonitorTask();
        meditationTask.startTime = (int) nowSeconds;
        meditationTask.timeOffset = offset;
        meditationTask.endTime = meditationTask.startTime + meditationTask.timeOffset;
        meditationTask.type = 1;
        meditationTask.finished = false;

        AppStatus.setStatus(context, 6);
        StudyDetectService.start(context, meditationTask);
        MonitorService.requestStart(context);

        Intent intent = new Intent(context, StudyingActivity.class);
        // The context may not be an Activity, so the activity is started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentExtras.putParcelable(intent, "extra_task", meditationTask);
        context.startActivity(intent);
        AlarmService.stop(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "学习提醒强制学习");
        Analytics.onEvent(context, "study", params);

        // Announces the start locally after the activity and services are launched.
        LocalBroadcastManager.getInstance(context)
                             .sendBroadcast(new Intent("com.valbelix.xueba.action.br.STUDY_START"));
    }

    /**
     * 睡眠模式
     */
    public static void startSleepMode(Context context, Alarm alarm) {
        AppStatus.setStatus(context, 3);
        // Records when sleep started, in milliseconds, and the id of the alarm that led to it.
        PreferenceHelper.getInstance(context).putLong("start_sleep_time_mill", System.currentTimeMillis());
        AlarmScheduler.setSnooze(context, -1, -1L);
        PreferenceHelper.getInstance(context).putInt("alarm_id", alarm.alarmId);
        AlarmService.stop(context);
        Intent detectIntent = new Intent("com.valbelix.xueba.action.DETECT_START");
        // Limits the action intent to this app's package, which Android requires when a service is
        // started by action.
        detectIntent.setPackage(context.getPackageName());
        IntentExtras.putParcelable(detectIntent, "extra_alarm", alarm);
        context.startService(detectIntent);
        NotificationHelper.showSleepingNotification(context);
        MonitorService.requestStart(context);

        Intent runintent = new Intent(context, SleepingActivity.class);
        runintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(runintent);
    }
}
