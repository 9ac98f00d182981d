package com.valbelix.xueba.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: lets the main looper run (its clock too) until a screen starts the next one, and
 * finds a view by the text a user reads on it.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Lets the main looper and its clock run until done holds: each round moves the clock 10 ms
     * and waits 5 ms for background threads, at most 2000 rounds.
     */
    public static boolean waitFor(BooleanSupplier done) {
        for (int round = 0; round < 2000; round++) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // the app's own work can interrupt this thread; the wait goes on
            }
        }
        return false;
    }

    /** The next activity the app starts from now on, waiting for background work. */
    public static Intent next(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The visible view under root whose text is the given text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
