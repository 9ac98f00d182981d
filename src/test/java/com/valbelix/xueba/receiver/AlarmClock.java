package com.valbelix.xueba.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.view.SlideView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/**
 * Test helper: stores an alarm as the alarm editor saves it, and plays the system's part when its
 * time comes: AlarmManager fires the schedule aimed at the wake-up receiver, and the ring service
 * and screen it asks for start.
 */
public final class AlarmClock {

    private AlarmClock() {
    }

    /** Saves a one-shot alarm of the type, an hour from now, as the editor does. */
    public static Alarm save(Context context, int type) {
        Alarm alarm = new Alarm(type);
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        alarm.hour = inAnHour.get(Calendar.HOUR_OF_DAY);
        alarm.minute = inAnHour.get(Calendar.MINUTE);
        AlarmScheduler.addAlarm(context, alarm);
        return alarm;
    }

    /** The armed schedule that AlarmManager delivers to the wake-up receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm wakeUp(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(AlarmWakeUpReceiver.class.getName())) {
                return scheduled;
            }
        }
        return null;
    }

    /** Fires the wake-up schedule and lets the broadcasts it starts arrive. */
    public static void ring(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(wakeUp(context));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the wake-up schedule, starts and binds the ring service it asked for, as the system
     * does, and opens the ringing screen the alarm started.
     */
    public static <T extends Activity> T ringAndOpen(Application app, Class<T> screenType) {
        shadowOf(app).clearStartedServices();
        ring(app);
        Intent screen = shadowOf(app).getNextStartedActivity();
        Intent ringing = shadowOf(app).getNextStartedService();
        AlarmService service = Robolectric.buildService(AlarmService.class, ringing).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class),
                service.onBind(ringing));
        return Robolectric.buildActivity(screenType, screen).setup().get();
    }

    /** Drags the slider's button past the right end, as a finger does on a ringing screen. */
    public static void slide(SlideView slider) {
        View button = slider.findViewById(R.id.slide_btn_start);
        float x = button.getLeft() + button.getWidth() / 2f;
        float y = button.getTop() + button.getHeight() / 2f;
        float end = slider.getWidth() + button.getWidth();
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, end, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
