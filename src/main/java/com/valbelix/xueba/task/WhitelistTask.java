/*
 * Checks the network, requests the default whitelist from StudyApi and lets parseResponse turn an
 * error answer into a result. Otherwise it stores the "data" array as JSON text. The codes are 0
 * when stored, 2 with no network, and 1 for no response or any exception. checkWhitelist is the
 * static way to start one such task.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes the default study whitelist: the package names go to "default_Whitelist" as a JSON
 * array (read by AppMonitor.getDefaultWhitelist).
 */
public class WhitelistTask extends BaseApiTask {

	public WhitelistTask(Context context) {
		super(context);
		setShowToast(false);
	}

	/**
	 * Builds a new task on each call and starts it; its result is not handed back to the caller.
	 */
	public static void checkWhitelist(Context context) {
		new WhitelistTask(context).execute();
	}

	@Override
	protected Object doInBackground() {
		return fetchWhitelist();
	}

	protected ApiResult fetchWhitelist() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return ApiResult.of(2);
		}
		try {
			HttpResponse response = new StudyApi(context).getDefaultWhitelist();
			if (response == null) {
				return ApiResult.of(1);
			}
			JSONObject json = response.getJson();
			ApiResult result = parseResponse(json);
			if (result != null) {
				return result;
			}
			// The array is kept as its JSON text, for example ["a.b","c.d"]. A "data" that is not
			// an array throws and yields 1, and the previously stored list is kept.
			JSONArray packages = json.getJSONArray("data");
			PreferenceHelper.getInstance(context).putString("default_Whitelist", packages.toString());
			return ApiResult.of(0);
		} catch (Exception e) {
			return ApiResult.of(1);
		}
	}
}
