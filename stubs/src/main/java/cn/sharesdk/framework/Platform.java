/*
 * Stand-in for cn.sharesdk.framework.Platform of ShareSDK 2.x (not published under this package;
 * the platforms' sign-in and share servers can't be had). A plain stand-in: authorize() signs in
 * with a local identity (a new token, a user id kept for this device and platform, expiry a week
 * ahead), after which isValid() holds; share() signs in the same way when needed and posts
 * nothing. Both finish through the PlatformActionListener on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_SHARE = 9;
    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 60 * 60L;

    private final String name;
    private final PlatformDb db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    protected Platform(Context context, String name) {
        this.name = name;
        this.db = new PlatformDb(context, name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        return db.getToken().length() > 0 && db.expiresTime() > System.currentTimeMillis();
    }

    public void SSOSetting(boolean disable) {
        ssoDisabled = disable;
    }

    public boolean isSSODisable() {
        return ssoDisabled;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        signIn();
        complete(ACTION_AUTHORIZING);
    }

    public void share(ShareParams params) {
        if (!isValid()) {
            signIn();
        }
        complete(ACTION_SHARE);
    }

    private void signIn() {
        String userId = db.getUserId();
        if (userId.length() == 0) {
            userId = String.valueOf(
                    Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L));
        }
        db.save(UUID.randomUUID().toString().replace("-", ""), userId, TOKEN_LIFETIME_SECONDS,
                System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
    }

    private void complete(final int action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, action, new HashMap<String, Object>());
                }
            }
        });
    }

    /** What to share. */
    public static class ShareParams {
        public String text;
        public String imageUrl;
        public String title;
        public String titleUrl;
        public String comment;
        public String site;
        public String siteUrl;
    }
}
