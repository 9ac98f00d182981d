/*
 * Logs in through the study API's loginCallback and turns each stage of the exchange into one
 * integer code: the server's own code from a parsed reply, or one of 3052 to 3058 for a local
 * failure. When the server code is 0 it builds User and OAuthToken from the reply, installs them
 * in AccountManager, and saves both JSON objects and any VIP expiry in preferences. onPostExecute
 * hands the code to onLoginResult, which reports it in a "login_result" analytics event.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.ApiException;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.OAuthToken;
import com.valbelix.xueba.entity.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginTask2 extends ApiRequest {

	/**
	 * Extends ApiRequest rather than BaseApiTask, so it keeps its own context.
	 */
	private Context context;
	private String username;
	private String password;
	private String deviceId;
	private String token;

	@Override
	protected void onPostExecute(Object result) {
		onLoginResult((Integer) result);
	}

	@Override
	protected Object doInBackground() {
		return login();
	}

	public LoginTask2(Context context, String username, String password, String deviceId, String token) {
		this.context = context;
		this.username = username;
		this.password = password;
		this.deviceId = deviceId;
		this.token = token;
	}
	
	protected Integer login() {
        Integer code;
		StudyApi loginRequest = new StudyApi(context);
		int loginCount = 0;
		HttpResponse response = null;
		// try the login request at most twice
		while (loginCount < 2) {
			try {
				response = loginRequest.loginCallback(username, password, deviceId, null, token);
				break;
			} catch (Exception e) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("连接错误", e.getMessage());
				Analytics.onEvent(context, "login_error", map);
				loginCount++;
			}
		}
		if (response == null) {
			// 3052: no response after both attempts.
			code = 3052;
		} else {
			int statusCode;
			HttpURLConnection connection = response.getConnection();
			try {
				// The status is read from the underlying connection; an IOException returns 3054.
				statusCode = connection.getResponseCode();
			} catch (IOException e) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("读取 status code 错误", e.getMessage());
				Analytics.onEvent(context, "login_error", map);
				return 3054;
			}
			// Any status other than 200 returns 3053 without reading the body.
			if (statusCode != 200) {
				return 3053;
			}
			String responseData = null;
			try {
				responseData = response.asString();
			} catch (ApiException e) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("读取数据错误", e.getMessage());
				Analytics.onEvent(context, "login_error", map);
				// 3055 when reading the body fails; a null body gives 3056 below.
				return 3055;
			}
			if (responseData == null) {
				code = 3056;
			} else {
				try {
					JSONObject resultObject = new JSONObject(responseData);
					// 3057 when the JSON has no "code"; otherwise the server's code is returned as
					// is, nonzero values included.
					if (!resultObject.has("code")) {
						code = 3057;
					} else {
						code = resultObject.getInt("code");
						if (code == 0) {
							JSONObject dataJson = resultObject.getJSONObject("data");
							JSONObject userJson = dataJson.getJSONObject("user");
							JSONObject oauthJson = dataJson.getJSONObject("oauth");
							
							User user = new User(userJson);
							OAuthToken oAuth = new OAuthToken(oauthJson);
							
							AccountManager accountManager = AccountManager.getInstance(context);
							accountManager.setUser(user);
							accountManager.setOauth(oAuth);
							// Joins the access token and uid with a hyphen: token "t1" and uid
							// "42" give "t1-42".
							accountManager.setAccountKey(oAuth.accessToken + "-" + user.uid);
							
							PreferenceHelper.getInstance(context).put("oauth", oauthJson.toString());
							PreferenceHelper.getInstance(context).put("user", userJson.toString());
							
							if (user.vip != null && user.vip.expireTime > 0) {
								// expireTime is added to the current time in seconds to get an
								// absolute expiry: expireTime 86400 at 1,000,000,000 s stores
								// 1,000,086,400.
								PreferenceHelper.getInstance(context).put("vip_expire_time", user.vip.expireTime + System.currentTimeMillis() / 1000);
								// The three hint flags are cleared together whenever a new expiry
								// is stored.
								PreferenceHelper.getInstance(context).remove("vip_week_hint");
								PreferenceHelper.getInstance(context).remove("vip_3days_hint");
								PreferenceHelper.getInstance(context).remove("vip_expire_hint");
							}
						}
					}
				} catch (Exception e) {
					// Any parse or field error, including one inside User or OAuthToken, ends as
					// 3058; anything stored before the error remains.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("返回结果格式不对", e.getMessage());
					// The length of the raw response body is sent with the error event.
					map.put("error5", String.valueOf(responseData.length()));
					Analytics.onEvent(context, "login_error", map);
					code = 3058;
				}
			}
		}
		
		return code;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onLoginResult(Integer code) {
		// Runs the base completion before the analytics event is sent.
		super.onPostExecute(code);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", String.valueOf(code));
		Analytics.onEvent(context, "login_result", map);
	}
}
