/*
 * Stand-in for com.umeng.fb.FeedbackAgent of the Umeng feedback SDK (not published any more;
 * its servers can't be had). A plain stand-in that keeps nothing: there is no feedback screen to
 * open and no conversation to sync.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void setWelcomeInfo(String welcomeInfo) {
    }

    public void startFeedbackActivity() {
    }

    public void sync() {
    }
}
