/*
 * Reports one more day of app use to the user API, then records today's check-in and the server's
 * running day count in preferences. Toasts are turned off; every outcome comes back as a typed
 * result.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class CheckInTask extends BaseApiTask {

	@Override
	protected Object doInBackground() {
		return checkIn();
	}

	public CheckInTask(Context context) {
		super(context);
		setShowToast(false);
	}
	
	protected ApiResult checkIn() {
		ApiResult result;
		// Checked first so no request is built offline; type 2 marks that case.
		if (!NetworkUtils.isConnected(context)) {
			result = ApiResult.of(2);
		} else {
			try {
				UserApi api = new UserApi(context);
				HttpResponse response = api.incAppUseDays();
				if (response == null) {
					// A null response gives type 6 before any parsing.
					result = ApiResult.of(6);
				} else {
					JSONObject resultJson = response.asJSONObject();
					result = parseResponse(resultJson);
					if (result == null) {
						// Saved before the count is parsed, so a reply without an integer "data"
						// still marks today as checked in but returns type 1.
						PreferenceHelper.getInstance(context)
								.put("last_check_time", ToastHelper.today());

						int dayCount = resultJson.getInt("data");
						PreferenceHelper.getInstance(context).put("day_count", dayCount);
						result = ApiResult.of(0);
					}
				}
			} catch (Exception e) {
				result = ApiResult.of(1);
			}
		}
		return result;
	}

}
