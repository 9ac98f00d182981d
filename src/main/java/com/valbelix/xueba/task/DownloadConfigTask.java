/*
 * Fetches the global config and stores its download mode together with the fetch time in
 * milliseconds.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class DownloadConfigTask extends BaseApiTask {

	@Override
	protected Object doInBackground() {
		return fetchDownloadConfig();
	}

	public DownloadConfigTask(Context context) {
		super(context);
		this.context = context;
	}
	
	protected ApiResult fetchDownloadConfig() {
		ApiResult result;
		StudyApi api = new StudyApi(context);
		try {
			HttpResponse response = api.getGlobalConfig();
			JSONObject resultJson = response.asJSONObject();
			result = parseResponse(resultJson);
			if (result == null) {
				JSONObject data = resultJson.optJSONObject("data");
				// A missing "data" or "config" still counts as type 0 and leaves earlier stored
				// values untouched.
				if (data != null) {
					JSONObject config = data.optJSONObject("config");
					if (config != null) {
						long now = System.currentTimeMillis();
						// optString gives an empty string when "download_mode" is absent, and that
						// empty value is stored.
						PreferenceHelper.getInstance(context).put("download_config", config.optString("download_mode"));
						// Both keys are written only inside this branch, so the stored time always
						// belongs to the stored mode.
						PreferenceHelper.getInstance(context).put("get_download_config_time", now);
					}
				}
				result = ApiResult.of(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiResult.of(1);
		}
		return result;
	}
}
