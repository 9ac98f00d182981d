package com.valbelix.xueba.ui;

import static org.junit.Assert.assertTrue;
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

    /**
     * Asserts that the view has a size and shows whole: inside each view that holds it, up to
     * the window's root (laid out at the screen's size). Returns the view.
     */
    public static View shownWhole(View view) {
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] outer = new int[2];
        for (View holder = view; holder.getParent() instanceof View; ) {
            holder = (View) holder.getParent();
            holder.getLocationInWindow(outer);
            assertTrue(at[0] >= outer[0] && at[1] >= outer[1] && at[0] + view.getWidth() <= outer[0] + holder.getWidth()
                    && at[1] + view.getHeight() <= outer[1] + holder.getHeight());
        }
        return view;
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
