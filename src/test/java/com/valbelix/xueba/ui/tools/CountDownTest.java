/*
 * Robolectric tests cover the countdown screens: the CountDownActivity list, the
 * CountDownOptionActivity editor, and the alarms and notifications that saved lessons get. Each
 * test opens the list as a notification would and adds lessons with saveInEditor (title, date and
 * time pickers, optional pin). It then checks the stored Lesson, the COUNT_DOWN_LESSON alarm whose
 * request code is lessonId + 103, the notification with that same id (103 for the pinned top
 * lesson), and the days text on each row. The list also holds holiday rows, so rows(list, -1)
 * first counts them and later counts build on that number. The screen field keeps the controller
 * from openList so tests can pause and resume the list to reload it.
 */
package com.valbelix.xueba.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.common.lib.numberpicker.TimePicker;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.util.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Calendar;

/** Countdowns to exams and lessons: the list, the editor, and the notifications that open the list. */
@RunWith(RobolectricTestRunner.class)
public class CountDownTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Shadow of the NotificationManager, read for posted notifications by id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Set by openList and used to pause and resume the list after each save.
     */
    private ActivityController<CountDownActivity> screen;

    @Before
    public void setUp() {
        AppSingletons.reset();
    }

    @Test
    public void lessonSavedInTheEditorShowsItsDaysLeftAndSchedulesItsReminder() {
        CountDownActivity list = openList();
        // Waits until any rows load and returns their count, which is the number of holiday rows
        // before any lesson is added.
        int holidays = rows(list, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // A pinned lesson starting at 10:30 tomorrow.
        saveInEditor(list, "Test exam", tomorrow, 10, 30, true);

        Lesson saved = lesson("Test exam");
        ShadowAlarmManager.ScheduledAlarm reminder = reminderOf(saved);
        assertNotNull(reminder);
        // The reminder is expected at 08:30:00.000 tomorrow, two hours before the 10:30 start.
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), reminder.triggerAtTime);
        // pinned: the ongoing top-lesson notification says tomorrow and opens the list
        Notification top = notifications.getNotification(103);
        assertEquals("Test exam 明天", shadowOf(top).getContentTitle().toString());
        assertTrue((top.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Pausing and resuming reloads the list, which should then have one more row than the
        // holidays.
        screen.pause().resume();
        rows(list, holidays + 1);
        // Tomorrow shows one day left; 元旦 has passed and shows the ended text.
        assertEquals("1天", daysShown(list, "Test exam"));
        assertEquals("已结束", daysShown(list, "元旦"));

        Calendar today = Calendar.getInstance();
        // Today at 00:00, a start that has already passed.
        saveInEditor(list, "Test today", today, 0, 0, false);
        screen.pause().resume();
        rows(list, holidays + 2);
        assertEquals("今天", daysShown(list, "Test today"));
        // its start has passed: no reminder
        assertNull(reminderOf(lesson("Test today")));
    }

    @Test
    public void longPressDeleteCancelsTheLessonsReminderAndItsNotification() {
        CountDownActivity list = openList();
        int holidays = rows(list, -1);
        Calendar inAWeek = Calendar.getInstance();
        inAWeek.add(Calendar.DAY_OF_YEAR, 7);
        saveInEditor(list, "Test physics", inAWeek, 9, 0, false);
        Lesson saved = lesson("Test physics");
        assertNotNull(reminderOf(saved));
        // initAlarms schedules the daily COUNT_DOWN_DAY broadcast; firing it posts a notification
        // with id lessonId + 103.
        AlarmScheduler.initAlarms(app);
        shadowOf(alarmManager).fireAlarm(scheduled("com.valbelix.xueba.action.br.COUNT_DOWN_DAY"));
        idle();
        assertNotNull(notifications.getNotification(saved.lessonId + 103));

        screen.pause().resume();
        rows(list, holidays + 1);
        rowOf(list, "Test physics").performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The first item of the long-press menu deletes the lesson.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();

        // The delete removes the lesson, cancels its reminder and clears its notification.
        assertNull(DaoProvider.getAccountDao(app).getLesson(saved.lessonId));
        assertNull(reminderOf(saved));
        assertNull(notifications.getNotification(saved.lessonId + 103));
        // Only the holiday rows remain.
        rows(list, holidays);

        // the editor's delete does the same
        saveInEditor(list, "Test chemistry", inAWeek, 10, 0, false);
        saved = lesson("Test chemistry");
        assertNotNull(reminderOf(saved));
        screen.pause().resume();
        rows(list, holidays + 1);
        // rowOf has already selected the row, so getSelectedItemPosition gives its adapter
        // position.
        list.listView.performItemClick(rowOf(list, "Test chemistry"), list.listView.getSelectedItemPosition(), 0);
        CountDownOptionActivity editor = Robolectric.buildActivity(CountDownOptionActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        editor.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertNull(DaoProvider.getAccountDao(app).getLesson(saved.lessonId));
        assertNull(reminderOf(saved));
    }

    @Test
    public void unpinningAPinnedLessonAsksToSaveOnLeavingAndSavingUnpinsIt() {
        CountDownActivity list = openList();
        int holidays = rows(list, -1);
        Calendar inAWeek = Calendar.getInstance();
        inAWeek.add(Calendar.DAY_OF_YEAR, 7);
        saveInEditor(list, "Test pinned", inAWeek, 9, 0, true);
        Lesson saved = lesson("Test pinned");
        // Pinning stores the lesson's id under top_lesson.
        assertEquals(saved.lessonId, PreferenceHelper.getInstance(app).getLong("top_lesson", 0L));

        screen.pause().resume();
        rows(list, holidays + 1);
        list.listView.performItemClick(rowOf(list, "Test pinned"), list.listView.getSelectedItemPosition(), 0);
        CountDownOptionActivity editor = Robolectric.buildActivity(CountDownOptionActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(editor.topSwitch.isChecked());
        editor.topSwitch.performClick();
        // leaving after the unpin asks to save instead of dropping it
        editor.titleView.leftButton.performClick();
        // Leaving with an unsaved unpin keeps the editor open and shows a dialog.
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // After saving, top_lesson is 0. The -1 default in the read tells a written 0 apart from a
        // missing key.
        assertEquals(0L, PreferenceHelper.getInstance(app).getLong("top_lesson", -1L));
    }

    @Test
    public void dailyAndTwoHourNotificationsNameTheLessonAndOpenTheList() {
        CountDownActivity list = openList();
        Calendar inTenDays = Calendar.getInstance();
        inTenDays.add(Calendar.DAY_OF_YEAR, 10);
        saveInEditor(list, "Test finals", inTenDays, 9, 0, false);
        Lesson saved = lesson("Test finals");

        AlarmScheduler.initAlarms(app);
        // The daily broadcast is due at 9 o'clock and repeats every AlarmManager.INTERVAL_DAY.
        ShadowAlarmManager.ScheduledAlarm daily = scheduled("com.valbelix.xueba.action.br.COUNT_DOWN_DAY");
        Calendar nine = Calendar.getInstance();
        nine.setTimeInMillis(daily.triggerAtTime);
        assertEquals(9, nine.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        shadowOf(alarmManager).fireAlarm(daily);
        idle();
        // only the repeating lesson still ahead is announced, not the past holidays
        assertEquals(1, notifications.size());
        Notification notice = notifications.getNotification(saved.lessonId + 103);
        assertEquals("距离Test finals还有10天", shadowOf(notice).getContentTitle().toString());
        tap(notice);

        // Firing the lesson's own reminder replaces the notification with the same id, now showing
        // the two-hour text.
        shadowOf(alarmManager).fireAlarm(reminderOf(saved));
        idle();
        notice = notifications.getNotification(saved.lessonId + 103);
        assertEquals("距离Test finals还有2个小时", shadowOf(notice).getContentTitle().toString());
        tap(notice);
    }

    /** Taps the notification: it opens the countdown list. */
    private void tap(Notification notice) {
        try {
            // Sending the PendingIntent opens whatever it targets. A cancelled intent becomes a
            // test failure.
            notice.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        assertEquals(CountDownActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The schedule AlarmManager holds for the broadcast action. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        // Returns the first scheduled alarm whose PendingIntent carries the action, and fails the
        // test if there is none.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                return scheduled;
            }
        }
        throw new AssertionError("nothing scheduled for " + action);
    }

    private CountDownActivity openList() {
        // as a countdown notification opens it
        Intent fromNotification = new Intent(app, CountDownActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screen = Robolectric.buildActivity(CountDownActivity.class, fromNotification).setup();
        return screen.get();
    }

    /** Adds a lesson through the list's add button and the editor's pickers, then saves it. */
    private void saveInEditor(CountDownActivity list, String title, Calendar date, int hour, int minute, boolean top) {
        // The list's add button opens a blank editor.
        list.findViewById(R.id.title_right).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        CountDownOptionActivity editor = Robolectric.buildActivity(CountDownOptionActivity.class, add).setup().get();
        editor.titleEdit.setText(title);

        editor.findViewById(R.id.count_down_date).performClick();
        Dialog datePicker = ShadowDialog.getLatestDialog();
        ((NumberPicker) datePicker.findViewById(R.id.date_picker_year)).setValue(date.get(Calendar.YEAR));
        ((NumberPicker) datePicker.findViewById(R.id.date_picker_month)).setValue(date.get(Calendar.MONTH) + 1);
        ((NumberPicker) datePicker.findViewById(R.id.date_picker_day)).setValue(date.get(Calendar.DAY_OF_MONTH));
        // The date dialog's confirm button has the same id as the time dialog's.
        datePicker.findViewById(R.id.btn_time_pick).performClick();

        editor.findViewById(R.id.count_down_time).performClick();
        Dialog timePicker = ShadowDialog.getLatestDialog();
        ((TimePicker) timePicker.findViewById(R.id.time_picker)).setCurrentHour(hour);
        ((TimePicker) timePicker.findViewById(R.id.time_picker)).setCurrentMinute(minute);
        timePicker.findViewById(R.id.btn_time_pick).performClick();

        if (top) {
            // The top switch is clicked only when pinning; the other tests leave the lesson
            // unpinned.
            editor.topSwitch.performClick();
        }
        editor.titleView.rightButton.performClick();
        // Saving closes the editor.
        assertTrue(editor.isFinishing());
    }

    private Lesson lesson(String title) {
        // Returns the first stored lesson whose title matches exactly, or fails the test.
        for (Lesson lesson : DaoProvider.getAccountDao(app).getAllLessons()) {
            if (lesson.title.equals(title)) {
                return lesson;
            }
        }
        throw new AssertionError("no lesson " + title);
    }

    /** The lesson's two-hour reminder as AlarmManager holds it, or null. */
    private ShadowAlarmManager.ScheduledAlarm reminderOf(Lesson lesson) {
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            // A reminder matches on both the COUNT_DOWN_LESSON action and a request code of
            // lessonId + 103.
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if ("com.valbelix.xueba.action.br.COUNT_DOWN_LESSON".equals(intent.getAction())
                    && shadowOf(scheduled.operation).getRequestCode() == lesson.lessonId + 103) {
                return scheduled;
            }
        }
        return null;
    }

    /** Lets the list's loader deliver until it shows count rows (any number when count is -1). */
    private int rows(CountDownActivity list, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        // With count below 0 the loop waits for any rows; otherwise it waits for exactly count.
        // The ten-second deadline bounds both.
        while ((count < 0 ? list.adapter.getCount() == 0 : list.adapter.getCount() != count)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // No assertion is made for -1, since only the loaded count is wanted.
        if (count >= 0) {
            assertEquals(count, list.adapter.getCount());
        }
        return list.adapter.getCount();
    }

    /** The row the list shows for the lesson, scrolled into view. */
    private View rowOf(CountDownActivity list, String title) {
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (((Lesson) list.adapter.getItem(i)).title.equals(title)) {
                // setSelection scrolls the item into view and the idle lays it out. Visible
                // children are then searched by title, because a child index need not equal the
                // adapter position.
                list.listView.setSelection(i);
                idle();
                for (int c = 0; c < list.listView.getChildCount(); c++) {
                    View row = list.listView.getChildAt(c);
                    if (title.contentEquals(((TextView) row.findViewById(R.id.count_down_title)).getText())) {
                        return row;
                    }
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String daysShown(CountDownActivity list, String title) {
        return ((TextView) rowOf(list, title).findViewById(R.id.count_down_days)).getText().toString();
    }

    private void idle() {
        // Runs the messages already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
