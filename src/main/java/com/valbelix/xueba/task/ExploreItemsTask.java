/*
 * Fetches the explore list and top list from StudyApi, caches each as a string in preferences, and
 * broadcasts EXPLORE_NEW when either one changed. refresh allows at most one run per hour unless
 * forced. It checks against the explore_items_time stamp, which fetchItems writes after a
 * non-empty list arrives.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class ExploreItemsTask extends BaseApiTask {
	public ExploreItemsTask(Context context) {
		super(context);
		setShowToast(false);
	}
	
	public static void refresh(Context context, boolean force) {
		// 限制下每小时更新一次
		long lastCheck = PreferenceHelper.getInstance(context).getLong("explore_items_time", 0L);
		// Taking abs also counts a clock moved backwards as elapsed time. For example, a stamp 30
		// minutes old gives a delta of 1800000, which is at most 3600000, so a non-forced call
		// returns without a request.
		long delta = Math.abs(System.currentTimeMillis() - lastCheck);
		if (!force && delta <= 3600000L) {
			return;
		}
		new ExploreItemsTask(context).execute();
	}

	@Override
	protected ApiResult doInBackground() {
		return fetchItems();
	}

	protected ApiResult fetchItems() {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return ApiResult.of(2);
		}

		StudyApi api = new StudyApi(context);
		ApiResult result = null;
		try {
			JSONObject jsonObject = api.getExploreList().getJson();
			result = parseResponse(jsonObject);
			if (result != null) {
				return result;
			}
			String content = jsonObject.getJSONObject("data").optString("list");
			String top = jsonObject.getJSONObject("data").optString("top_list");
			Log.e("contenttop", "---------------------------------------"+top);
			Log.e("content", "---------------------------------------"+content);
			boolean haveNew = false;
			if (!TextUtils.isEmpty(content)) {
				// The stamp is written only for a non-empty list, so a reply with an empty list
				// lets the next refresh fetch again.
				PreferenceHelper.getInstance(context).putLong("explore_items_time", System.currentTimeMillis());
				if (!content.equals(PreferenceHelper.getInstance(context).getString("explore_items", null))) {
					PreferenceHelper.getInstance(context).putString("explore_items", content);
					haveNew = true;
				}
			}
			if(!TextUtils.isEmpty(top)){
				if(!top.equals(PreferenceHelper.getInstance(context).getString("explore_items_top", null))){
					PreferenceHelper.getInstance(context).putString("explore_items_top", top);
					haveNew = true;
				}
			}
			// Type 0 comes only when a cached string changed. An unchanged or empty reply, a
			// missing data key, or any exception gives type 1, so onResult sends no broadcast.
			if(haveNew){
				return ApiResult.of(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ApiResult.of(1);
	}
	
	@Override
	protected void onResult(ApiResult result) {
		
		super.onResult(result);
		
		if (result.type == 0) {
			Intent intent = new Intent("com.valbelix.xueba.action.br.EXPLORE_NEW");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
