/*
 * Robolectric tests drive the study reminder alarm through its whole path. ring() saves a reminder
 * with AlarmClock, schedules it with AlarmScheduler, rings it and opens NotifActivity. The tests
 * then slide, tap the hint, or let the countdown run, and check the AppStatus code, the activity
 * started next, the rescheduled trigger time and the toast. The alarm field carries the last saved
 * reminder across ring() calls, so each new ring first deletes the old one.
 */
package com.valbelix.xueba.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.receiver.AlarmClock;
import com.valbelix.xueba.util.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The study reminder alarm's screen: slide to study now, or snooze five minutes. */
@RunWith(RobolectricTestRunner.class)
public class StudyReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The reminder saved by the latest ring() call; it stays null until the first call, which is
     * how ring() knows whether there is one to delete.
     */
    private Alarm alarm;

    @Before
    public void setUp() {
        AppSingletons.reset();
    }

    @Test
    public void slideStartsTheForcedStudyAndSnoozeRemindsAgainInFiveMinutes() {
        NotifActivity reminder = ring(true);
        AlarmClock.slide(reminder.slideView);
        assertTrue(reminder.isFinishing());
        assertEquals(6, AppStatus.getStatus(app));
        Intent studying = shadowOf(app).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), studying.getComponent().getClassName());

        // Putting the status back to 1 before ringing again means the 11 checked below comes from
        // the snooze and not from the earlier slide's 6.
        AppStatus.setStatus(app, 1);
        reminder = ring(true);
        long before = System.currentTimeMillis();
        reminder.hintView.performClick();
        assertTrue(reminder.isFinishing());
        assertEquals(11, AppStatus.getStatus(app));
        long again = AlarmClock.wakeUp(app).triggerAtTime;
        // Snoozing sets the next trigger 300000 ms (five minutes) ahead. The time before the click
        // bounds it from below and the time after the read bounds it from above, which allows for
        // time the test itself takes.
        assertTrue(again >= before + 300000L && again <= System.currentTimeMillis() + 300000L);
        assertEquals(String.format(app.getString(R.string.alarm_snooze_toast), 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStrictReminderLeftRingingStartsTheStudyAndAGentleOneDoesNot() {
        NotifActivity reminder = ring(true);
        idleFor(1);
        // After one second of a 30-second countdown the hint reads 29. The format string goes
        // through Html.fromHtml so it compares against the rendered text without markup.
        assertEquals(Html.fromHtml(String.format(app.getString(R.string.alarm_countdown_study_snooze), 29)).toString(),
                reminder.hintView.getText().toString());
        // 29 more seconds make 30 in all, and at that point a strict reminder starts the study on
        // its own.
        idleFor(29);
        assertEquals(6, AppStatus.getStatus(app));
        assertEquals(StudyingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AppStatus.setStatus(app, 1);
        ring(false);
        idleFor(30);
        // A gentle reminder left ringing for the same 30 seconds starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Saves a study reminder, lets it ring and opens the screen the alarm shows. */
    private NotifActivity ring(boolean strict) {
        if (alarm != null) {
            // Deleting the previous reminder keeps a second ring() from leaving two reminders
            // scheduled.
            AlarmScheduler.deleteAlarm(app, alarm.alarmId);
        }
        alarm = AlarmClock.save(app, 3);
        // studyRude is set after saving and before setAlarm, so the reminder is scheduled with the
        // chosen strictness.
        alarm.studyRude = strict;
        AlarmScheduler.setAlarm(app, alarm);
        NotifActivity reminder = AlarmClock.ringAndOpen(app, NotifActivity.class);
        // Idling runs the work the screen posted while opening, so the countdown is already
        // running when the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return reminder;
    }

    private void idleFor(int seconds) {
        // The looper moves in one-second steps, so each second's countdown update runs in turn.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
