/*
 * Runs in the background. It checks the network, asks StudyApi for the share card templates, lets
 * parseResponse turn an error answer into a result, and otherwise writes the "data" object into
 * preferences as JSON text. The ApiResult codes are 0 when the templates are stored, 2 with no
 * network, and 1 when there is no response or any exception is thrown.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

/**
 * Fetches the share card templates and keeps them in "text_share_card" (read by
 * ShareUtils.getShareCard); only a stored answer stamps "long_share_card_update_time".
 */
public class ShareCardTask extends BaseApiTask {

	public ShareCardTask(Context context) {
		super(context);
		setShowToast(false);
	}

	@Override
	protected Object doInBackground() {
		return fetchShareCards();
	}

	protected ApiResult fetchShareCards() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return ApiResult.of(2);
		}
		try {
			HttpResponse response = new StudyApi(context).getShareCards();
			if (response == null) {
				return ApiResult.of(1);
			}
			JSONObject json = response.getJson();
			// A non-null result from parseResponse is returned as is before anything is written,
			// so the stored templates and their time stamp keep their old values.
			ApiResult result = parseResponse(json);
			if (result != null) {
				return result;
			}
			// A missing or non-object "data" throws a JSONException, which the catch below turns
			// into 1 with nothing stored.
			JSONObject templates = json.getJSONObject("data");
			PreferenceHelper prefs = PreferenceHelper.getInstance(context);
			prefs.putString("text_share_card", templates.toString());
			prefs.putLong("long_share_card_update_time", System.currentTimeMillis());
			return ApiResult.of(0);
		} catch (Exception e) {
			return ApiResult.of(1);
		}
	}
}
