/*
 * Stand-in for com.tencent.tauth.Tencent of the Tencent (QQ) Open SDK (not published under a
 * coordinate that can be had; its servers can't be had). A plain stand-in: login() completes
 * through the IUiListener on the main thread with a local identity (an openid kept for this
 * device and app id, a new access token, a week's lifetime); shares complete without posting
 * anything. SSO login is supported only when the QQ app is installed, which it is not here.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 60 * 60L;

    private final String appId;
    private final Context context;
    private String accessToken;
    private String expiresIn;
    private String openId;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Hands an activity result of the SDK to the listener. The stand-in starts no activity, so
     * no result is its own: always false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** Signs in at once; the listener gets access_token, expires_in and openid. Returns 0. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs =
                context.getSharedPreferences("tencent_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("openid_" + appId, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid_" + appId, id).commit();
        }
        setOpenId(id);
        setAccessToken(UUID.randomUUID().toString().replace("-", "").toUpperCase(),
                String.valueOf(TOKEN_LIFETIME_SECONDS));
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", TOKEN_LIFETIME_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, response);
        return 0;
    }

    public boolean isSupportSSOLogin(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, shareResponse());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, shareResponse());
    }

    private static JSONObject shareResponse() {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private static void complete(final IUiListener listener, final JSONObject response) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
