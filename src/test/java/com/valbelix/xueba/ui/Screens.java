package com.valbelix.xueba.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbelix.xueba.TestServer;

import java.util.function.BooleanSupplier;

/**
 * Test helper: lets the main looper run (its clock too) until a screen starts the next one, and
 * finds a view by the text a user reads on it.
 */
public final class Screens {

    private Screens() {
    }

    /** Lets the main looper and its clock run until done holds, as TestServer.until does. */
    public static boolean waitFor(BooleanSupplier done) {
        return TestServer.until(done);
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
