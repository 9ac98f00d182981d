/*
 * Requests photos from PhotoApi.getPhotos and keeps the first entry's string in preferences. When
 * that string differs from the stored one, it broadcasts PHOTO_NEW. fetchLatestPhoto writes
 * hot_feedphoto_time for every non-empty first entry, but sets hot_feedphoto_new to true only on a
 * change.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotPhotoTask extends BaseApiTask {
	public HotPhotoTask(Context context) {
		super(context);
		setShowToast(false);
	}

	@Override
	protected ApiResult doInBackground() {
		return fetchLatestPhoto();
	}

	protected ApiResult fetchLatestPhoto() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return ApiResult.of(2);
		}

		PhotoApi api = new PhotoApi(context);
		ApiResult result = null;
		try {
			HttpResponse response = api.getPhotos(null, null, null, true, null,
					1);
			if (response == null) {
				return ApiResult.of(1);
			}
			JSONObject jsonObject = response.getJson();
			result = parseResponse(jsonObject);

			if (result != null) {
				return result;
			}

			JSONArray photos = jsonObject.getJSONObject("data").getJSONArray(
					"photos");
			// All of these end in type 1: an empty photos array, an empty first entry, a string
			// equal to the stored one, a missing data or photos key, and any exception. Only a new
			// photo therefore triggers the broadcast.
			if (photos.length() > 0) {
				String photoUrl = photos.getString(0);
				if (!TextUtils.isEmpty(photoUrl)) {
					PreferenceHelper.getInstance(context).putLong("hot_feedphoto_time", System.currentTimeMillis());
					if (!photoUrl.equals(PreferenceHelper.getInstance(context).getString("hot_feedphoto", null))) {
						PreferenceHelper.getInstance(context).putString("hot_feedphoto", photoUrl);
						PreferenceHelper.getInstance(context).putBoolean("hot_feedphoto_new", true);
						return ApiResult.of(0);
					}
				}
			}
		} catch (Exception e) {

		}

		return ApiResult.of(1);
	}

	@Override
	protected void onResult(ApiResult result) {

		super.onResult(result);

		if (result.type == 0) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.valbelix.xueba.action.br.PHOTO_NEW"));
		}
	}
}
