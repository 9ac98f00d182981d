/*
 * Wraps the Tencent SDK for QQ login and for sharing to QQ and Qzone, and keeps the login session.
 * A single instance holds the SDK object and the app id, which comes from preferences or a fixed
 * fallback. It also holds an access token, open id and expiry, which saveSession stores in
 * preferences and the constructor reads back. Each share call creates a result listener and keeps
 * it in uiListener, so the Activity must pass its result to onShareActivityResult for that
 * listener to fire. Qzone sharing falls back to a web page in a dialog when the installed QQ is
 * older than 4.6.0, and loginViaWebView offers a web route for login.
 */
package com.valbelix.xueba.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.view.AuthWebDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QqShareManager {

	public interface ShareListener {
		void onComplete2(JSONObject values);
		void onCancel2();
		void onError2();
	}

	public interface LoginListener {
		void onComplete3(JSONObject values);
		void onCancel3();
		void onError3();
	}

	/**
	 * Joined with commas into the scope string for both SDK and web login.
	 */
	private static final String[] scopes = new String[] {
		"get_user_info",
		"get_simple_userinfo",
		"get_user_profile",
		"get_app_friends",
		"add_share",
		"add_topic",
		"list_album",
		"upload_pic",
		"add_album",
		"set_user_face",
		"check_page_fans",
	};
	private String accessToken = null;
	/**
	 * Absolute expiry in epoch milliseconds; the SDK receives it divided by 1000, so 90500 becomes
	 * "90".
	 */
	private long expiresTime = 0L;
	private String openId = null;
	private String appId = null;

	private Context appContext;
	private Tencent tencent;
	/**
	 * Holds the listener of the latest share; each new share replaces it.
	 */
	private IUiListener uiListener = null;

	private static QqShareManager instance = null;
	private QqShareManager(Context context) {
		appContext = context.getApplicationContext();
		tencent = Tencent.createInstance(getAppId(), appContext);

		// Restores a session saved by saveSession; if the JSON is malformed, fields read before
		// the failing key keep their values and the SDK is not given the token.
		String oauthJson = PreferenceHelper.getInstance(appContext).getString("tencent_oauth", null);
		if (!TextUtils.isEmpty(oauthJson)) {
			try {
				JSONObject jsonObject = new JSONObject(oauthJson);
				accessToken = jsonObject.getString("access_token");
				expiresTime = jsonObject.getLong("expires_time");
				openId = jsonObject.getString("open_id");
				tencent.setAccessToken(accessToken, String.valueOf(expiresTime / 1000));
				tencent.setOpenId(openId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static QqShareManager getInstance(Context context) {
		if (null == instance) {
			synchronized(QqShareManager.class) {
				if (null == instance) {
					instance = new QqShareManager(context);
				}
			}
		}
		return instance;
	}

    /**
     * Normally returns the instance built in the constructor and creates one again only if that
     * field is null.
     */
    public Tencent getTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(getAppId(), context);
        }
        return tencent;
    }

	public boolean isSessionValid() {
		// The session counts as valid only with a non-empty token and an expiry not yet passed.
		return !TextUtils.isEmpty(accessToken) && expiresTime >= System.currentTimeMillis();
	}

	public void setAppId(final String appId) {
		this.appId = appId;
		PreferenceHelper.getInstance(appContext).putString("tencent_app_id", this.appId);
	}

	/**
	 * The preference value is read once and then cached in the field; when both are empty a fixed
	 * string is used and cached too, so a later preference change is not seen until setAppId.
	 */
	public String getAppId() {
		if (TextUtils.isEmpty(appId)) {
			appId = PreferenceHelper.getInstance(appContext).getString("tencent_app_id", null);
			if (TextUtils.isEmpty(appId)) {
				appId = "YOUR_TENCENT_APP_ID";
			}
		}
		return appId;
	}

	/**
	 * The JSON is filled before any field changes, so a failure in put leaves both memory and
	 * preferences untouched.
	 */
	public void saveSession(Context context, String accessToken, long expiresTime, String openId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", accessToken);
			jsonObject.put("expires_time", expiresTime);
			jsonObject.put("open_id", openId);

			this.accessToken = accessToken;
			this.expiresTime = expiresTime;
			this.openId = openId;
			getTencent(context).setAccessToken(accessToken, String.valueOf(expiresTime / 1000));
			getTencent(context).setOpenId(openId);
			PreferenceHelper.getInstance(context).putString("tencent_oauth", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true whether or not a Tencent instance was available.
	 */
	public boolean login(Activity activity, IUiListener listener) {
		final Tencent tencent = getTencent(activity);
		if (null != tencent) {
			tencent.login(activity, TextUtils.join(",", scopes), listener);
		}

		return true;
	}

    public boolean isSsoLoginSupported(Activity activity) {
        final Tencent tencent = getTencent(activity);
        return tencent == null ? false : tencent.isSupportSSOLogin(activity);
    }

	/**
	 * Opens the OAuth authorize page with the token response type in an AuthWebDialog, which
	 * reports to the listener, without calling the Tencent object.
	 */
	public void loginViaWebView(Activity activity, final LoginListener listener) {
		Bundle params = new Bundle();
        params.putString("scope", TextUtils.join(",", scopes));
        params.putString("client_id", getAppId());
        params.putString("display", "mobile");
        params.putString("response_type", "token");
        params.putString("redirect_uri", "auth://tauth.qq.com/");

		final String url = "https://graph.qq.com/oauth2.0/m_authorize?" + ToastHelper.encodeUrl(params);
		final AuthWebDialog dialog = new AuthWebDialog(activity, "QQ授权");
		dialog.setAuthListener(listener);
		dialog.loadUrl(url);
		DialogUtils.showDialog(dialog);
	}

    /**
     * QQ登录返回处理。QQ登录需要在Activity中处理返回的结果
     *
     * @param requestCode     请求码
     * @param resultCode      结果码
     * @param intent          返回数据
     * @param listener        登录监听器
     */
	public void onActivityResult(int requestCode, int resultCode, Intent intent, IUiListener listener) {
		Tencent.onActivityResultData(requestCode, resultCode, intent, listener);
	}

    /**
     * QQ分享返回处理。QQ分享需要在Activity中处理返回的结果
     *
     * @param requestCode     请求码
     * @param resultCode      结果码
     * @param data            返回数据
     */
    public void onShareActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two share request codes are forwarded, and only once a share has set
        // uiListener.
        if ((requestCode == 10104 || requestCode == 10103) && null != uiListener) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

	/**
	 * 分享到QQ空间
	 *
	 * @param activity   分享的Activity，接收返回数据
	 * @param title      标题
	 * @param summary    摘要
	 * @param appName    应用名称
	 * @param imageUrl   图片地址
	 * @param targetUrl  链接地址
	 * @param listener   分享监听器
	 */
	public void shareToQzone(Activity activity,
							 String title,
							 String summary,
							 String appName,
							 String imageUrl,
							 String targetUrl,
							 ShareListener listener) {
		Bundle params = new Bundle();
		// The title is cut to 100 characters and the summary to 300, with a null summary sent as
		// empty text; shareToQq applies the same limits.
		title = title.length() > 100 ?  title.substring(0, 100) : title;
		params.putString("title", title);
		params.putString("appName", appName);
		params.putString("site", appName);
		if (null == summary) {
			summary = "";
		} else if (summary.length() > 300) {
			summary = summary.substring(0, 300);
		}
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		// With a new enough QQ the SDK path is used: the image goes in as a one-item string list
		// and req_type as an int, whereas the web path gets both as plain strings.
		if (isQqSupported(activity)) {
			// An empty image url shares without any imageUrl key and returns early.
			if (TextUtils.isEmpty(imageUrl)) {
				params.putInt("req_type", 1);
				shareToQzoneSdk(activity, params, listener);
				return;
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				ArrayList<String> imageList = new ArrayList<String>();
				imageList.add(imageUrl);
				params.putStringArrayList("imageUrl", imageList);
			}
			params.putInt("req_type", 1);
			shareToQzoneSdk(activity, params, listener);
		} else {
			params.putString("imageUrl", imageUrl);
			params.putString("req_type", "1");
			openQzoneShareWeb(activity, params, listener);
		}
	}

	public void shareToQzoneSdk(Activity activity, Bundle params, ShareListener listener) {
		final Tencent tencent = getTencent(activity);
		if (null != tencent) {
			uiListener = new QzoneShareUiListener(this, listener);
			tencent.shareToQzone(activity, params, uiListener);
		}
	}

	/**
	 * Adds the page, login and device fields to the caller's Bundle, changing it in place, then
	 * loads the check page in a dialog shown directly rather than through DialogUtils.
	 */
	public void openQzoneShareWeb(Activity activity, Bundle params, ShareListener listener) {
		params.putString("page", "qzshare.html");
		params.putString("loginpage", "loginindex.html");
		params.putString("logintype", "qzone");
		params.putString("appId", getAppId());
		params.putString("sdkp", "a");
		params.putString("sdkv", "2.2");
		params.putString("status_os", android.os.Build.VERSION.RELEASE);
		params.putString("status_machine", android.os.Build.MODEL);
		params.putString("type", "1");
		params.putString("action", "shareToQQ");

		final String url = "http://openmobile.qq.com/api/check2?" + ToastHelper.encodeUrl(params);
		final AuthWebDialog dialog = new AuthWebDialog(activity, "分享到QQ空间");
		dialog.setQqAuthListener(listener);
		dialog.loadUrl(url);
		dialog.show();
	}

	/**
	 * 分享到QQ
	 *
	 * @param activity   分享的Activity，接收返回数据
	 * @param title      标题
	 * @param summary    摘要
	 * @param appName    应用名称
	 * @param appUrl     应用下载链接
	 * @param imageUrl   图片地址
	 * @param targetUrl  链接地址
	 * @param listener   分享监听器
	 */
	public void shareToQq(Activity activity,
						  String title,
						  String summary,
						  String appName,
						  String appUrl,
						  String imageUrl,
						  String targetUrl,
						  ShareListener listener) {
		// Unlike Qzone sharing, this always goes through the SDK whatever the QQ version.
		final Tencent tencent = getTencent(activity);
		if (null != tencent) {
			Bundle params = new Bundle();
			title = title.length() > 100 ?  title.substring(0, 100) : title;
			params.putString("title", title);
			params.putString("appName", appName);
            params.putString("site", appName);
			if (null == summary) {
				summary = "";
			} else if (summary.length() > 300) {
				summary = summary.substring(0, 300);
			}
			params.putString("summary", summary);
			params.putString("targetUrl", targetUrl);
			params.putString("req_type", "1");
			params.putString("imageUrl", imageUrl);
            uiListener = new QqShareUiListener(this, listener);
			tencent.shareToQQ(activity, params, uiListener);
		}
	}

	public static boolean isQqSupported(Context context) {
		return QqShareManager.compareVersions(PackageUtils.getVersionName(context, "com.tencent.mobileqq"), "4.6.0") >= 0;
	}

	public static boolean isQqSsoSupported(Context context) {
		// Same version test as isQqSupported, but it also requires FileUtils.isAvailable().
		return FileUtils.isAvailable() && QqShareManager.compareVersions(PackageUtils.getVersionName(context, "com.tencent.mobileqq"), "4.6.0") >= 0;
	}

	/**
	 * Compares dot-separated numeric parts from left to right; "4.6.0" against "4.10" gives -1
	 * because 6 < 10 at the second part.
	 */
	public static int compareVersions(String version1, String version2) {
		// A null version ranks below any non-null one, so a null version name makes isQqSupported
		// false.
		if (null == version1 && null == version2) {
			return 0;
		} else if (null != version1 && null == version2) {
			return 1;
		} else if (null == version1 && null != version2) {
			return -1;
		} else {
			String[] seq1 = version1.split("\\.");
			String[] seq2 = version2.split("\\.");
			int length = seq1.length < seq2.length ? seq1.length : seq2.length;
			try {
				for (int i = 0; i < length; ++i) {
					int num1 = Integer.parseInt(seq1[i]);
					int num2 = Integer.parseInt(seq2[i]);
					if (num1 < num2) {
						return -1;
					} else if (num1 > num2) {
						return 1;
					}
				}

				// When the shared parts are equal the longer version wins, so "4.6.0" ranks above
				// "4.6".
				if (seq1.length > length) {
					return 1;
				} else if (seq2.length > length) {
					return -1;
				}

				return 0;
			} catch (NumberFormatException exception) {
				// Any non-numeric part, such as in "4.6b", falls back to plain string comparison
				// of the whole versions.
				return version1.compareTo(version2);
			}
		}
	}
}
