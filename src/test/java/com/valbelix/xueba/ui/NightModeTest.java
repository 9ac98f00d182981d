/*
 * Robolectric test of the night-mode switch in MainActivity. Before the switch, a
 * MonitorSettingActivity shows the day colours. After the switch, that already open screen has a
 * night background, and a newly built one resolves night colours for its title and theme
 * attributes. Clicking the switch again stores day mode and puts the day colours back. Every check
 * reads colours as ints from the resources, so day and night must map to different values for the
 * assertions to mean anything.
 */
package com.valbelix.xueba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.monitor.MonitorSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The night-mode switch on the "me" tab re-themes an open screen and the screens opened after it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightModeTest {
    /**
     * The application context, used here for resources, intents, TestServer and the theme and
     * preference singletons.
     */
    private Context context;
    /**
     * The handle TestServer.start returns; tearDown gives it back to TestServer.stop.
     */
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Runs the activity through setup(), which goes from create to visible, with an explicit
     * intent. It then drains the main looper so messages posted during setup have run before any
     * view is read.
     */
    private static <T extends Activity> T open(Context context, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Assumes the title view's background is a ColorDrawable. Any other drawable there throws
     * ClassCastException instead of failing an assertion.
     */
    private static int titleColor(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.title).getBackground()).getColor();
    }

    /**
     * resolveRefs is true, so an attribute that points at a colour resource comes back as the
     * final colour value in data, not as a resource id.
     */
    private static int themeColor(Activity screen, int attr) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void screensOpenedAfterTheMeTabSwitchAreInflatedUnderTheNightTheme() {
        TestServer.login(context, "weibo", "5501");
        Resources res = context.getResources();
        // This screen is opened before the switch. It first shows the day baseline and is later
        // checked again to show that an open screen is re-coloured in place.
        MonitorSettingActivity settings = open(context, MonitorSettingActivity.class);
        assertEquals(res.getColor(R.color.day_title_bg), titleColor(settings));
        assertEquals(res.getColor(R.color.day_page_bg), themeColor(settings, R.attr.page_background_color));

        MainActivity main = open(context, MainActivity.class);
        // Switches tabs and idles, so the night-mode switch view is present before findViewById
        // looks it up.
        main.findViewById(R.id.tab_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View nightSwitch = main.findViewById(R.id.profile_night_mode_switch);
        nightSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the in-memory theme state and the stored flag must change. The default false makes
        // a missing preference key fail the check.
        assertTrue(ThemeManager.getInstance(context).isNightMode());
        assertTrue(PreferenceHelper.getInstance(context).getBoolean("theme_night_mode", false));
        // The earlier settings screen is not rebuilt. Its root background alone must now be the
        // night page colour.
        assertEquals(res.getColor(R.color.night_page_bg),
                ((ColorDrawable) settings.findViewById(R.id.root).getBackground()).getColor());

        // A screen built after the switch must inflate under the night theme, which covers the
        // title colour and two resolved attributes.
        MonitorSettingActivity atNight = open(context, MonitorSettingActivity.class);
        assertEquals(res.getColor(R.color.night_title_bg), titleColor(atNight));
        assertEquals(res.getColor(R.color.night_page_bg), themeColor(atNight, R.attr.page_background_color));
        assertEquals(res.getColor(R.color.night_text), themeColor(atNight, R.attr.item_text_color));

        // Clicking the same switch view a second time turns night mode off.
        nightSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is true, so the check passes only if the key is stored as false.
        assertFalse(PreferenceHelper.getInstance(context).getBoolean("theme_night_mode", true));
        assertEquals(res.getColor(R.color.day_page_bg),
                ((ColorDrawable) atNight.findViewById(R.id.root).getBackground()).getColor());
        // A screen opened after switching back gets the day title colour again.
        assertEquals(res.getColor(R.color.day_title_bg), titleColor(open(context, MonitorSettingActivity.class)));
    }
}
