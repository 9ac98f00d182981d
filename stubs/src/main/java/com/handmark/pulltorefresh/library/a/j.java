/*
 * Stand-in for com.handmark.pulltorefresh.library.a.j, a shrunk-name helper of the PullToRefresh
 * widget library fork (the library's ViewCompat): a(View, Runnable) posts the runnable for the
 * view's next animation frame.
 */
package com.handmark.pulltorefresh.library.a;

import android.view.View;

public class j {

    public static void a(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
