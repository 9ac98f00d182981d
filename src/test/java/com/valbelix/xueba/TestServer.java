package com.valbelix.xueba;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.task.LoginTask2;

import replacement.server.ReplacementServer;

/**
 * Test helper: starts the replacement server and points the app at it, signs a platform user in
 * through the app's own login task, and waits for the app's background tasks.
 */
public final class TestServer {

    private TestServer() {
    }

    /** Starts a fresh server with the seed data and sets BaseApi's host to it. */
    public static String start(Context context) {
        AppSingletons.reset();
        String base = ReplacementServer.start();
        BaseApi.setHost(context, base);
        return base;
    }

    public static void stop(String base) {
        ReplacementServer.stop(base);
    }

    /**
     * Signs in as the user the server keeps for (platform, platform uid), as LoginActivity does
     * after a platform authorised the user; platform is "weibo", "renren" or "qq".
     */
    public static void login(Context context, String platform, String platformUid) {
        long expiresIn = 7 * 24 * 3600;
        LoginTask2 task = new LoginTask2(context, "token-" + platformUid, platform,
                String.valueOf(expiresIn), platformUid);
        task.executeTask(new Void[0]);
        finish(task);
    }

    /**
     * Runs the main looper as until does, until the task has delivered its result. The clock
     * moves on: a screen's pending layout holds the looper's other messages back until its frame.
     */
    public static void finish(AsyncTask<?, ?, ?> task) {
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, moving its clock on 10 ms a round, until the condition holds (at most
     * 2000 rounds, ten seconds or more of real time); says whether it held. The condition is asked
     * once a round, so one that takes what it finds (a started intent) may do so. The app's own
     * work can interrupt this thread; the wait goes on.
     */
    public static boolean until(java.util.function.BooleanSupplier condition) {
        for (int round = 0; round < 2000; round++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // goes on
            }
        }
        return false;
    }
}
