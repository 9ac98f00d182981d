/*
 * Stand-in for cn.sharesdk.framework.PlatformDb of ShareSDK 2.x (not published under this
 * package): the platform session, kept in the app's SharedPreferences so it outlives a restart.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {

    private final SharedPreferences prefs;

    PlatformDb(Context context, String platformName) {
        prefs = context.getSharedPreferences("sharesdk_standin_" + platformName,
                Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public String getUserId() {
        return prefs.getString("user_id", "");
    }

    /** Lifetime of the token in seconds, as the platform gave it. */
    public long getExpiresIn() {
        return prefs.getLong("expires_in", 0L);
    }

    /** The session as JSON. */
    public String exportData() {
        try {
            JSONObject json = new JSONObject();
            json.put("token", getToken());
            json.put("userID", getUserId());
            json.put("expiresIn", getExpiresIn());
            json.put("expiresTime", expiresTime());
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    long expiresTime() {
        return prefs.getLong("expires_time", 0L);
    }

    void save(String token, String userId, long expiresInSeconds, long expiresTime) {
        prefs.edit().putString("token", token).putString("user_id", userId)
                .putLong("expires_in", expiresInSeconds).putLong("expires_time", expiresTime)
                .commit();
    }
}
