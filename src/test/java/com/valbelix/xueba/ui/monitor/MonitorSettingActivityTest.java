/*
 * One test opens the monitor settings screen and checks its defaults. It then changes the exceed
 * action through a list dialog and the daily limit through a number-picker dialog. Finally it
 * opens a second instance to confirm that both choices were stored. setUp resets the app
 * singletons so that no setting carries over from another test, and click idles the main looper
 * after each press so that dialogs and text updates posted by the press have happened before
 * anything is asserted.
 */
package com.valbelix.xueba.ui.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The monitor settings a user picks are shown, kept, and shown again on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class MonitorSettingActivityTest {

    private static MonitorSettingActivity open(Context context) {
        return Robolectric.buildActivity(MonitorSettingActivity.class,
                new Intent(context, MonitorSettingActivity.class)).setup().get();
    }

    private static void click(MonitorSettingActivity screen, String label) {
        Screens.withText(screen.getWindow().getDecorView(), label).performClick();
        // Idling runs what the click posted, such as showing its dialog, so
        // ShadowDialog.getLatestDialog finds that dialog afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Fresh singletons per test are what make the asserted defaults hold regardless of test
        // order.
        AppSingletons.reset();
    }

    @Test
    public void dailyLimitAndExceedActionAreStoredAndShownAgain() {
        Context context = RuntimeEnvironment.getApplication();
        MonitorSettingActivity screen = open(context);
        TextView time = (TextView) screen.findViewById(R.id.item_monitor_time);
        TextView exceed = (TextView) screen.findViewById(R.id.item_monitor_exceed);
        // "01:00" and the notify action are the values a fresh screen shows before the user picks
        // anything.
        assertEquals("01:00", time.getText().toString());
        assertEquals(context.getString(R.string.item_monitor_time_exceed_notif), exceed.getText().toString());

        click(screen, context.getString(R.string.dialog_title_monitor_exceed));
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Position 3 of the option list is the prevent action, as the next assertion confirms
        // through the label it expects.
        shadowOf(options).performItemClick(3);
        assertEquals(context.getString(R.string.item_monitor_time_exceed_prevent), exceed.getText().toString());

        click(screen, context.getString(R.string.dialog_title_monitor_time));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The text goes into the input inside each picker, np__numberpicker_input, not into the
        // picker view itself.
        EditText hour = (EditText) picker.findViewById(R.id.time_hour).findViewById(R.id.np__numberpicker_input);
        EditText minute = (EditText) picker.findViewById(R.id.time_minute).findViewById(R.id.np__numberpicker_input);
        // Each field is focused before its text is set, as a user typing into it would do; the
        // picked time is only applied once btn_time_pick is clicked.
        hour.requestFocus();
        hour.setText("2");
        minute.requestFocus();
        minute.setText("15");
        picker.findViewById(R.id.btn_time_pick).performClick();
        // An hour of 2 and a minute of 15 are shown zero-padded as "02:15".
        assertEquals("02:15", time.getText().toString());

        // A second instance is built without a reset, so matching values here come from what the
        // first screen stored and not from its in-memory state.
        MonitorSettingActivity again = open(context);
        assertEquals("02:15", ((TextView) again.findViewById(R.id.item_monitor_time)).getText().toString());
        assertEquals(context.getString(R.string.item_monitor_time_exceed_prevent),
                ((TextView) again.findViewById(R.id.item_monitor_exceed)).getText().toString());
    }
}
