/*
 * Holds the signed-in user and OAuth token as a process-wide singleton, restoring both from the
 * stored "user" and "oauth" JSON strings on first access. The account key is the access token
 * joined to the uid by a hyphen. It is derived only when both entries restore successfully, and
 * the setters change user, token or key on their own without recomputing it. logout clears the
 * in-memory fields and drops the singleton, so the next getInstance reads preferences again.
 * syncCookie pushes the key into the WebView cookie store.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.entity.OAuthToken;
import com.valbelix.xueba.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

	private static AccountManager instance;

	private User user;
	private OAuthToken oauth;

	private String accountKey;

	private AccountManager(Context context) {
		user = null;
		oauth = null;
		accountKey = null;

		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);

		String str_user = preferenceHelper.getString("user", null);
		// A missing or unparsable entry leaves user null rather than failing construction.
		if(!TextUtils.isEmpty(str_user)) {
			try {
				Logger.debug("AccountManager", str_user);
				user = new User(new JSONObject(str_user));
			} catch (JSONException e) {
				e.printStackTrace();
				user = null;
			}
		}
		String str_oauth = preferenceHelper.getString("oauth", null);
		if(!TextUtils.isEmpty(str_oauth)) {
			try {
				Logger.debug("AccountManager", str_user);
				oauth = new OAuthToken(new JSONObject(str_oauth));
			} catch (JSONException e) {
				e.printStackTrace();
				oauth = null;
			}
		}

		// Example: token "abc" and uid "42" give the key "abc-42"; if either entry failed to
		// parse, the key stays null.
		if(user != null && oauth != null) {
			accountKey = oauth.accessToken + "-" + user.uid;
		}
	}

	/**
	 * The context is only read on the first call; later calls return the cached instance whatever
	 * context they pass.
	 */
	public static AccountManager getInstance(Context context) {
		if(instance == null) {
			synchronized (AccountManager.class) {
				if(instance == null) {
					instance = new AccountManager(context);
				}
			}
		}
		return instance;
	}

	public void logout() {
		user = null;
		oauth = null;
		accountKey = null;
		// Dropping the singleton means the next getInstance builds a new manager from whatever the
		// preferences still hold.
		instance = null;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setOauth(OAuthToken oauth) {
		this.oauth = oauth;
	}

	/**
	 * Gives the web view the session: the cookie t (access_token-uid, as BaseApi.buildAuthUrl
	 * sends it) on the API host, emptied when signed out.
	 */
	public static void syncCookie(Context context, WebView webView) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// setAcceptThirdPartyCookies and flush exist only from API 21, so older systems skip both.
		if (Build.VERSION.SDK_INT >= 21) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		String key = getInstance(context).getAccountKey();
		// When signed out the key is null and the cookie becomes "t=" with an empty value.
		cookieManager.setCookie(BaseApi.getHost(context), "t=" + (key == null ? "" : key));
		if (Build.VERSION.SDK_INT >= 21) {
			cookieManager.flush();
		}
	}

	/**
	 * The signed-in user's access token, or null when signed out.
	 */
	public String getToken() {
		return oauth == null ? null : oauth.accessToken;
	}

	public String getAccountKey() {
		return this.accountKey;
	}

	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey;
	}

	// 防止在token过期前一天内使用
	public boolean isSessionValid() {
		// Seconds since the epoch, compared against expiresIn as an absolute time in seconds.
		long time = System.currentTimeMillis() / 1000;
		// Example: with expiresIn 1000000 the session counts as valid only while now is at most
		// 913600, that is 86400 seconds earlier.
		return user != null && user.uid != null
				&& oauth != null && oauth.accessToken != null
				&& oauth.expiresIn - 24 * 60 * 60L >= time;
	}

	public boolean isCurrentUser(String uid) {
		// False whenever no user or no uid is held, whatever uid is passed.
		return user != null && user.uid != null ? user.uid.equals(uid) : false;
	}

}
