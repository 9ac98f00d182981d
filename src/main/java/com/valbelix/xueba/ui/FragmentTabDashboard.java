/*
 * Builds the dashboard tab: fixed shortcut rows show the next sleep, get-up and study alarm times
 * and the days left until the nearest lesson, and a list of configurable items is laid out as
 * cards below them. Each shortcut opens its screen with a request code, and onActivityResult
 * re-reads only the matching row when that screen returns. Red dots on the app and daren rows come
 * from preference flags, re-read after a click clears a flag and whenever a local REFRESH_DOT
 * broadcast arrives. The inflated view is kept in rootView and handed back again on later view
 * creations.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UrlBuilder;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.db.DataManager;
import com.valbelix.xueba.settings.AlarmSettings;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.DashboardItem;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.ui.tools.AlarmsActivity;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.ui.tools.CountDownActivity;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentTabDashboard extends CommonBaseFragment implements
        View.OnClickListener {

    protected TextView sleepAlarmText;
    protected TextView getupAlarmText;
    protected TextView countDownText;
    protected TextView studyAlarmText;
    protected ImageView appDot;
    protected ImageView darenDot;

    protected LinearLayout itemsLayout;

    protected DashboardReceiver dotReceiver;

    /**
     * Captured in onCreate and used by every helper below, so none of them may run before
     * onCreate.
     */
    protected Activity activity;

    /**
     * Calls refreshDots on the REFRESH_DOT action. The registered flag makes register and
     * unregister harmless to repeat, since each acts only when the state actually changes.
     */
    class DashboardReceiver extends BroadcastReceiver {
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && "com.valbelix.xueba.action.br.REFRESH_DOT".equals(action)) {
                refreshDots();
            }
        }

        public void register() {
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.REFRESH_DOT");
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process,
                // so the action must be sent through the same manager.
                LocalBroadcastManager.getInstance(activity).registerReceiver(
                        this, filter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                        this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dotReceiver = new DashboardReceiver();
        // Registered for the fragment's whole life rather than per view, so a broadcast can arrive
        // while the views are null; refreshDots checks for that.
        dotReceiver.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate so the receiver is not left behind after the
        // fragment is gone.
        dotReceiver.unregister();
    }

    /**
     * Built once on the first onCreateView; later calls return the same tree without inflating
     * again or re-running the refresh calls.
     */
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.log("========onCreateView==========");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container,
                    false);

            sleepAlarmText = (TextView) rootView
                    .findViewById(R.id.sleep_next_alarm);
            getupAlarmText = (TextView) rootView
                    .findViewById(R.id.getup_next_alarm);
            countDownText = (TextView) rootView
                    .findViewById(R.id.count_down_latest);
            studyAlarmText = (TextView) rootView
                    .findViewById(R.id.study_next_alarm);

            appDot = (ImageView) rootView.findViewById(R.id.msg_dot_app);
            darenDot = (ImageView) rootView.findViewById(R.id.msg_dot_daren);

            itemsLayout = (LinearLayout) rootView.findViewById(R.id.root);

            rootView.findViewById(R.id.item_sleep).setOnClickListener(this);
            rootView.findViewById(R.id.item_getup).setOnClickListener(this);
            rootView.findViewById(R.id.item_countdown)
                    .setOnClickListener(this);
            rootView.findViewById(R.id.item_study).setOnClickListener(this);
            rootView.findViewById(R.id.item_app).setOnClickListener(this);
            rootView.findViewById(R.id.item_daren).setOnClickListener(this);

            // Initial fill only; after this the rows change through onActivityResult and the dot
            // broadcast.
            refreshDots();

            buildGroups();
            refreshGetupAlarm();
            refreshSleepAlarm();
            refreshCountDown();
            refreshStudyAlarm();
        }
        // A reused view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes match those given to startActivityForResult by the click handlers: 1 sleep, 2
        // get-up, 4 count-down, 5 study. The result code is not checked, so the row is re-read
        // even when the user just backed out.
        switch (requestCode) {
        case 1:
            refreshSleepAlarm();
            break;
        case 2:
            refreshGetupAlarm();
            break;
        case 4:
            refreshCountDown();
            break;
        case 5:
            refreshStudyAlarm();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_countdown:
            onCountDownClick();
            break;
        case R.id.item_sleep:
            onSleepClick();
            break;
        case R.id.item_getup:
            onGetupClick();
            break;
        case R.id.item_study:
            onStudyClick();
            break;
        case R.id.item_app:
            onAppClick();
            break;
        case R.id.item_daren:
            onDarenClick();
            break;
        }
    }

    public void onSleepClick() {
        // The sleep screen opens only while AlarmSettings reports enabled; otherwise a login hint
        // dialog is shown and no event is logged.
        if (AlarmSettings.getInstance(activity).isEnabled()) {
            Intent intent = new Intent(activity, AlarmsActivity.class);
            intent.putExtra("extra_alarm_type", 1);
            startActivityForResult(intent, 1);
            Analytics.onEvent(activity, "item_click_sleep");
        } else {
            DialogUtils.showLoginHint(activity);
        }
    }

    public void onGetupClick() {
        Intent intent = new Intent(activity, AlarmsActivity.class);
        intent.putExtra("extra_alarm_type", 2);
        startActivityForResult(intent, 2);
        Analytics.onEvent(activity, "item_click_getup");
    }

    public void onCountDownClick() {
        Intent intent = new Intent(activity, CountDownActivity.class);
        startActivityForResult(intent, 4);
        Analytics.onEvent(activity, "item_click_daoshu");
    }

    public void onStudyClick() {
        Intent intent = new Intent(activity, AlarmsActivity.class);
        intent.putExtra("extra_alarm_type", 3);
        startActivityForResult(intent, 5);
    }

    public void onAppClick() {
        Intent intent = new Intent(activity, AppsActivity.class);
        // Started without a result code, so returning from this screen refreshes nothing; the dot
        // is updated below instead.
        startActivity(intent);
        Analytics.onEvent(activity, "item_click_apps");
        // Clearing the flag before refreshDots hides the app dot straight away.
        PreferenceHelper.getInstance(activity).putBoolean(
                "msg_red_dot_app", false);
        refreshDots();
    }

    public void onDarenClick() {
        WebViewActivity.start(
                activity,
                UrlBuilder.build(activity,
                        "http://m.campus.example/page/weibo_celebrity"));
        Analytics.onEvent(activity, "item_click_daren");
        // Same pattern as the app row: clear the daren flag, then re-read it so the dot
        // disappears.
        PreferenceHelper.getInstance(activity).putBoolean(
                "msg_new_daren", false);
        refreshDots();
    }

    /**
     * Each dot is shown only while its flag is true; a missing flag counts as false and hides it.
     */
    public void refreshDots() {
        if (appDot != null) {
            if (PreferenceHelper.getInstance(activity).getBoolean(
                    "msg_red_dot_app", false)) {
                appDot.setVisibility(View.VISIBLE);
            } else {
                appDot.setVisibility(View.GONE);
            }
        }
        if (darenDot != null) {
            if (PreferenceHelper.getInstance(activity).getBoolean(
                    "msg_new_daren", false)) {
                darenDot.setVisibility(View.VISIBLE);
            } else {
                darenDot.setVisibility(View.GONE);
            }
        }
    }

    public void refreshSleepAlarm() {
        Alarm alarm = AlarmScheduler.findNextAlarm(activity, 1);
        if (alarm != null) {
            long time = AlarmScheduler.computeTriggerTime(alarm);
            // Truncates now to midnight today; adding 86,400,000 ms (one day) gives midnight
            // tonight. At 21:30, an alarm at 23:00 is shown, but one at 00:30 tomorrow leaves the
            // row blank.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // only show alarms before the end of today
            if (time < c.getTimeInMillis() + 86400000L) {
                sleepAlarmText.setText(ToastHelper.formatTime("HH:mm", time));
            } else {
                sleepAlarmText.setText("");
            }
        } else {
            sleepAlarmText.setText("");
        }
    }

    /**
     * Unlike the sleep row, the get-up time is shown however far ahead it lies; no alarm leaves
     * the row blank.
     */
    public void refreshGetupAlarm() {
        Alarm alarm = AlarmScheduler.findNextAlarm(activity, 2);
        if (alarm != null) {
            long time = AlarmScheduler.computeTriggerTime(alarm);
            getupAlarmText.setText(ToastHelper.formatTime("HH:mm", time));
        } else {
            getupAlarmText.setText("");
        }
    }

    /**
     * Same rule as get-up: the next study alarm is shown with no day limit.
     */
    public void refreshStudyAlarm() {
        Alarm alarm = AlarmScheduler.findNextAlarm(activity, 3);
        if (alarm != null) {
            long time = AlarmScheduler.computeTriggerTime(alarm);
            studyAlarmText.setText(ToastHelper.formatTime("HH:mm", time));
        } else {
            studyAlarmText.setText("");
        }
    }

    /**
     * Sorts the lessons by Lesson's own ordering and counts days to the first one. An empty list
     * blanks the row.
     */
    public void refreshCountDown() {
        List<Lesson> latestLessonList = DataManager.forLessons(activity)
                .getLessons();
        if (latestLessonList.size() != 0) {
            Collections.sort(latestLessonList);
            try {
                // The count decides the text: 3 shows "3天", 0 shows "今天", and a negative value
                // blanks the row.
                long dayLeftCount = DateUtils2.daysUntilRecurring(
                        latestLessonList.get(0).date, 0);
                if (dayLeftCount > 0) {
                    countDownText.setText(String.valueOf(dayLeftCount) + "天");
                } else if (dayLeftCount == 0) {
                    countDownText.setText("今天");
                } else {
                    countDownText.setText("");
                }
            } catch (ParseException e) {
                // A parse failure only prints the trace, leaving whatever text the row showed
                // before.
                e.printStackTrace();
            }
        } else {
            countDownText.setText("");
        }
        latestLessonList.clear();
    }

    /**
     * Lays out dashboard items into cards in list order. An item with groupEnd 1 closes its card,
     * so the next item opens a new one. For example, groupEnd values 0,1,0,0 give card A (item0,
     * divider, item1) and card B (item2, divider, item3).
     */
    private void buildGroups() {
        // check sdcard available
        if (!FileUtils.isSdcardMounted() || FileConfig.getDir() == null) {
            // Returning before removeAllViews means the layout keeps its inflated default children
            // when storage is unavailable.
            return;
        }
        itemsLayout.removeAllViews();
        List<DashboardItem> items = DataManager.forDashboard(activity)
                .getDashboardItems();
        LinearLayout group = null;
        // Starts true so the first item always opens a card, which guarantees group is non-null on
        // the first addDashboardItem call.
        boolean topEnd = true;
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            DashboardItem item = items.get(i);
            if (topEnd) {
                // build a new group
                View view = LayoutInflater.from(activity).inflate(
                        R.layout.group_dashboard, itemsLayout, false);
                group = (LinearLayout) view.findViewById(R.id.root);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) activity.getResources().getDimension(
                        R.dimen.activity_horizontal_margin);
                itemsLayout.addView(view, lp);
            }
            // No divider follows an item that has any nonzero groupEnd, or the last item overall.
            if (item.groupEnd != 0 || i + 1 >= size) {
                addDashboardItem(group, item, false);
            } else {
                addDashboardItem(group, item, true);
            }
            // Only a value of exactly 1 opens a new card; any other nonzero value drops the
            // divider but keeps the next item in the same card.
            topEnd = item.groupEnd == 1;
        }
    }

    /**
     * Inflates one item row with its icon, title and red dot, adds it to the card at the
     * item_height dimension, and optionally adds a divider after it.
     */
    public void addDashboardItem(LinearLayout group, DashboardItem item,
            boolean needDivide) {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.item_dashboard, group, false);
        ImageView iconView = (ImageView) view
                .findViewById(R.id.item_dashboard_icon);
        TextView nameText = (TextView) view
                .findViewById(R.id.item_dashboard_name);
        final ImageView redDotImage = (ImageView) view
                .findViewById(R.id.item_dashboard_reddot);

        // The icon is read from the storage dir. If the dir, the file or the decode is missing,
        // the layout's own image stays.
        File dir = FileConfig.getDir();
        if (dir != null) {
            File iconFile = new File(dir, ToastHelper.toFileName(item.iconName));
            if (FileUtils.exists(iconFile)) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile
                        .getAbsolutePath());
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                }
            }
        }
        nameText.setText(item.title);

        if (item.hasRedDot) {
            redDotImage.setVisibility(View.VISIBLE);
        } else {
            redDotImage.setVisibility(View.GONE);
        }
        // The listener receives this fragment, the item and this row's red dot view.
        view.setOnClickListener(new DashboardItemClickListener(this, item,
                redDotImage));
        int height = (int) activity.getResources().getDimension(
                R.dimen.item_height);
        group.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
        // The divider spans the card width minus the horizontal margin on both sides.
        if (needDivide) {
            View divide = LayoutInflater.from(activity).inflate(
                    R.layout.divide_item, group, false);
            height = (int) activity.getResources().getDimension(
                    R.dimen.item_divide_height);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            lp.leftMargin = getResources().getDimensionPixelOffset(
                    R.dimen.activity_horizontal_margin);
            lp.rightMargin = lp.leftMargin;
            group.addView(divide, lp);
        }
    }
}
