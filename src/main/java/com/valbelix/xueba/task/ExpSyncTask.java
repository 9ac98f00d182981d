/*
 * Uploads the signed-in user's pending notices to the user API as experience increments, stores
 * the returned experience on the local user, and deletes the notices the server accepted. Offline
 * it returns type 2 without reading the database; with no signed-in user or uid, or with a null
 * response, it returns type 6.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Exp;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpSyncTask extends BaseApiTask {

	@Override
	protected Object doInBackground() {
		return syncExp();
	}

	public ExpSyncTask(Context context) {
		super(context);
		setShowToast(false);
	}
	
	protected ApiResult syncExp() {
		ApiResult result;
		if (!NetworkUtils.isConnected(context)) {
			result = ApiResult.of(2);
		} else {
			User user = AccountManager.getInstance(context).getUser();
			if (user != null && user.uid != null) {
				// Loaded before the request so the same list is both sent and used to bound the
				// deletion loop.
				List notices = DaoProvider.getNoticeDao(context).getNotices(user.uid, 1);
				
				try {
					UserApi api = new UserApi(context);
					HttpResponse response = api.incExp(notices);
					if (response == null) {
						result = ApiResult.of(6);
					} else {
						JSONObject resultJson = response.asJSONObject();
						result = parseResponse(resultJson);
						if (result == null) {
							JSONObject dataJson = resultJson.getJSONObject("data");
							// Both "result" and "exp" must be present; if either is missing the
							// result is type 1 and nothing is deleted.
							if (!dataJson.has("result")) {
								result = ApiResult.of(1);
							} else if (!dataJson.has("exp")) {
								result = ApiResult.of(1);
							} else {
								JSONObject expJson = dataJson.getJSONObject("exp");
								user.exp = new Exp(expJson);
								// Saved before the per-notice results are applied, so a malformed
								// entry later on still leaves the new experience stored.
								user.saveLocally(context);
								
								JSONArray notifyJsonArray = dataJson.getJSONArray("result");
								int size = notifyJsonArray.length();
								int totalSize = notices.size();
								// remove the notices the server accepted
								for (int i=0; i<size && i<totalSize; i++) {
									JSONObject noticeJson = notifyJsonArray.getJSONObject(i);
									boolean resultCode = noticeJson.getBoolean("result");
									// Each result's "id" is the key passed to delete; notices
									// whose result is false stay stored for the next run.
									int timestamp = noticeJson.getInt("id");
									if (resultCode) {
										DaoProvider.getNoticeDao(context).delete(timestamp);
									}
								}
								
								result = ApiResult.of(0);
							}
						}
					}
				} catch (Exception e) {
					// Any exception gives type 1, and deletions made before it are kept.
					result = ApiResult.of(1);
				}
			} else {
				result = ApiResult.of(6);
			}
		}
		return result;
	}

}
