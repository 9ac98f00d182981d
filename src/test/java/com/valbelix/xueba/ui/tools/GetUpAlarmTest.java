/*
 * Rings a saved get-up alarm through AlarmClock, opens the ringing activity from the intent that
 * was started, and drives what follows. The first test slides to the quiz and answers through its
 * Right and Wrong buttons, expecting a wrong answer to restart the run of ten. The second test
 * snoozes first, then switches the alarm's sleepMode to 2 and checks that the slide alone ends it.
 * Both check the AppStatus number and the services and activities recorded by the shadow
 * application.
 */
package com.valbelix.xueba.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.receiver.AlarmClock;
import com.valbelix.xueba.service.GetUpAlarmService;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The get-up alarm's screen and the wake-up quiz that stops it. */
@RunWith(RobolectricTestRunner.class)
public class GetUpAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by ring(); the second test changes its sleepMode and schedules it again.
     */
    private Alarm alarm;

    @Before
    public void setUp() {
        // Clears singleton state left by an earlier test before this one rings.
        AppSingletons.reset();
    }

    @Test
    public void tenRightAnswersInARowStopTheAlarmAndAWrongOneStartsAgain() {
        GetUpAlarmingActivity ringing = ring();
        AlarmClock.slide(ringing.slideView);
        assertTrue(ringing.isFinishing());
        // In the default mode, sliding hands over to the quiz: the service gets the question
        // action and the quiz activity is started.
        assertEquals("com.valbelix.xueba.action.GETUP_ALARM_QUESTION", shadowOf(app).getNextStartedService().getAction());
        Intent quizIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(GetUpExaminationActivity.class.getName(), quizIntent.getComponent().getClassName());

        GetUpExaminationActivity quiz = Robolectric.buildActivity(GetUpExaminationActivity.class, quizIntent).setup().get();
        // Nine right answers leave one to go, so the hint shows 1; the tenth answer is given wrong
        // and must bring back the starting hint without finishing the quiz.
        for (int i = 0; i < 9; i++) {
            answer(quiz, quiz.currentQuestion.answerCorrect);
        }
        assertEquals(String.format(app.getString(R.string.getup_examination_hint_left), 1), quiz.questionNumberText.getText().toString());
        answer(quiz, !quiz.currentQuestion.answerCorrect);
        assertEquals(app.getString(R.string.getup_examination_hint), quiz.questionNumberText.getText().toString());
        assertFalse(quiz.isFinishing());

        // Ten right answers in a row now finish the quiz, stop GetUpAlarmService, reopen the
        // splash screen and leave status 1.
        for (int i = 0; i < 10; i++) {
            answer(quiz, quiz.currentQuestion.answerCorrect);
        }
        assertTrue(quiz.isFinishing());
        assertEquals(GetUpAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppStatus.getStatus(app));
    }

    @Test
    public void gentleAlarmEndsOnSlideAndSnoozeRingsAgainInTenMinutes() {
        GetUpAlarmingActivity ringing = ring();
        long before = System.currentTimeMillis();
        ringing.hintText.performClick();
        // Tapping the hint snoozes: status becomes 9, the screen stays open, and the next wake-up
        // is ten minutes on.
        assertEquals(9, AppStatus.getStatus(app));
        long again = AlarmClock.wakeUp(app).triggerAtTime;
        // 600000 ms is ten minutes; the bounds take the clock before the tap and after it, because
        // the exact instant of scheduling is not known.
        assertTrue(again >= before + 600000L && again <= System.currentTimeMillis() + 600000L);
        assertFalse(ringing.isFinishing());
        assertEquals(String.format(app.getString(R.string.alarm_snooze_toast), 10), ShadowToast.getTextOfLatestToast());

        // gentle mode: the slide itself ends the alarm
        alarm.sleepMode = 2;
        AlarmScheduler.setAlarm(app, alarm);
        // Drops the services the first ring started before ringing again.
        shadowOf(app).clearStartedServices();
        AlarmClock.ring(app);
        ringing = Robolectric.buildActivity(GetUpAlarmingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlarmClock.slide(ringing.slideView);
        assertTrue(ringing.isFinishing());
        assertEquals(1, AppStatus.getStatus(app));
        assertEquals("com.valbelix.xueba.action.GETUP_ALARM_ALERT", shadowOf(app).getNextStoppedService().getAction());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private GetUpAlarmingActivity ring() {
        // The started service intent is taken off its queue so later getNextStartedService calls
        // see only what the test itself triggers.
        alarm = AlarmClock.save(app, 2);
        AlarmClock.ring(app);
        shadowOf(app).getNextStartedService();
        return Robolectric.buildActivity(GetUpAlarmingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Taps "Right" or "Wrong" under the equation. */
    private void answer(GetUpExaminationActivity quiz, boolean right) {
        // Searches the siblings of the question counter for a button whose label matches, and
        // clicks every match.
        ViewGroup root = (ViewGroup) quiz.questionNumberText.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(
                    quiz.getString(right ? R.string.getup_examination_right : R.string.getup_examination_wrong))) {
                child.performClick();
            }
        }
        // Drains the main looper so the next question is in place before the caller reads
        // currentQuestion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
