/*
 * Robolectric tests cover AlarmsActivity and AlarmOptionActivity, opened with an extra_alarm_type
 * the way the explore tab's row opens them. The first test adds an alarm in the editor (time,
 * gentle mode picked on AlarmModeActivity, a weekday two days ahead), checks what AlarmManager
 * holds, then opens the new row and deletes it. The second toggles a listed alarm's switch and
 * deletes it by long press. Results are read from ShadowAlarmManager's scheduled alarms, the
 * circle store from DaoProvider and the list rows. rows() polls the main looper until the adapter
 * and the ListView both show the expected count, and confirm() taps OK on the latest dialog and
 * idles.
 */
package com.valbelix.xueba.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The alarm list and the alarm editor, reached as the explore tab's get-up row opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The system AlarmManager, whose shadow lists the alarms scheduled so far.
     */
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        AppSingletons.reset();
    }

    @Test
    public void savedAlarmIsScheduledAtItsNextWeekdayAndCancelledWhenDeleted() {
        ActivityController<AlarmsActivity> screen = openList(2);
        AlarmsActivity list = screen.get();
        // the first visit offers the get-up help page
        confirm();
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/html/help/shuoming.html", help.getStringExtra("url"));

        // The title's right button opens the editor for a new alarm.
        list.findViewById(R.id.title_right).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmOptionActivity.class.getName(), add.getComponent().getClassName());

        AlarmOptionActivity editor = Robolectric.buildActivity(AlarmOptionActivity.class, add).setup().get();
        editor.timePicker.setCurrentHour(6);
        editor.timePicker.setCurrentMinute(45);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        // The day index counts from Monday as 0. For example, Sunday gives (1 - 2 + 7) % 7 = 6 and
        // Wednesday gives (4 - 2 + 7) % 7 = 2, which is the row ticked in the weekday list.
        int weekday = (day.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        // the gentle mode, picked on the mode screen
        editor.findViewById(R.id.alarm_option_mode_item).performClick();
        Intent pickMode = shadowOf(editor).getNextStartedActivity();
        AlarmModeActivity modes = Robolectric.buildActivity(AlarmModeActivity.class, pickMode).setup().get();
        modes.findViewById(R.id.linear_mode_gentle).performClick();
        assertTrue(modes.isFinishing());
        // The mode screen's result code and intent are fed back to the editor by hand, as the
        // framework would do on return.
        shadowOf(editor).receiveResult(pickMode, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        assertEquals(app.getString(R.string.mode_gentle), editor.modeContent.getText().toString());
        editor.findViewById(R.id.alarm_option_weekday_item).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView days = picker.getListView();
        // Passing that day's row view, with position and id both set to the index, ticks that
        // weekday in the list.
        days.performItemClick(days.getAdapter().getView(weekday, null, days), weekday, weekday);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the weekday choice apply before the alarm is saved.
        idle();
        editor.titleView.rightButton.performClick();
        assertTrue(editor.isFinishing());

        // The expected trigger is the chosen day at 06:45:00.000. With only that weekday ticked,
        // two days ahead is its next occurrence.
        day.set(Calendar.HOUR_OF_DAY, 6);
        day.set(Calendar.MINUTE, 45);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        // Saving leaves two scheduled entries, and both must fire at that same moment.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(day.getTimeInMillis(), alarm.triggerAtTime);
        }

        // back on the list: the new row, opened and deleted in the editor
        screen.pause().resume();
        View row = rows(list, 3).getChildAt(0);
        assertEquals("06:45", ((TextView) row.findViewById(R.id.digital_clock)).getText().toString());
        // The gentle mode is saved as sleepMode 2.
        assertEquals(2, ((Alarm) list.adapter.getItem(0)).sleepMode);
        // Tapping the row opens the editor for this saved alarm.
        list.listView.performItemClick(row, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        AlarmOptionActivity existing = Robolectric.buildActivity(AlarmOptionActivity.class, edit).setup().get();
        existing.findViewById(R.id.alarm_option_delete_item).performClick();
        confirm();
        assertTrue(existing.isFinishing());
        // Deleting the alarm cancels both of its scheduled entries.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        screen.pause().resume();
        rows(list, 2);
    }

    @Test
    public void listSwitchTurnsAnAlarmOnAndOffAndLongPressDeletesIt() {
        // The type 3 list starts with three rows; the first is 08:00 and switched off.
        ActivityController<AlarmsActivity> screen = openList(3);
        AlarmsActivity list = screen.get();
        View row = rows(list, 3).getChildAt(0);
        assertEquals("08:00", ((TextView) row.findViewById(R.id.digital_clock)).getText().toString());
        SwitchButton onOff = (SwitchButton) row.findViewById(R.id.switch_button);
        assertFalse(onOff.isChecked());

        onOff.performClick();
        // Switching on stores enabled in the circle store and schedules two entries; switching off
        // clears the flag and cancels them.
        assertTrue(((Alarm) DaoProvider.getCircleStore(app).queryAlarms(3).get(0)).enabled);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        onOff.performClick();
        assertFalse(((Alarm) DaoProvider.getCircleStore(app).queryAlarms(3).get(0)).enabled);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The first item of the long-press menu deletes the alarm, leaving two in the store and
        // two rows.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        assertEquals(2, DaoProvider.getCircleStore(app).queryAlarms(3).size());
        rows(list, 2);
    }

    private ActivityController<AlarmsActivity> openList(int type) {
        // extra_alarm_type decides which list of alarms the screen loads.
        Intent fromExplore = new Intent(app, AlarmsActivity.class).putExtra("extra_alarm_type", type);
        return Robolectric.buildActivity(AlarmsActivity.class, fromExplore).setup();
    }

    /** Lets the list's loader deliver until it shows the given number of rows. */
    private ListView rows(AlarmsActivity list, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        // The loop waits for the laid-out children as well as the adapter, because callers read
        // rows with getChildAt. If the deadline passes first, the asserts below fail.
        while ((list.adapter.getCount() != count || list.listView.getChildCount() != count)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(count, list.adapter.getCount());
        assertEquals(count, list.listView.getChildCount());
        return list.listView;
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();
    }

    private void idle() {
        // Runs the messages already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
