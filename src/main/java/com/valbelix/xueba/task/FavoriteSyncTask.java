/*
 * Syncs favorites both ways for the signed-in user, keyed by a version string kept per uid in
 * preferences. It first pulls pages starting from the saved version, saving each page to the
 * listing store and advancing the version, until the server stops reporting "continue". It then
 * pushes unsynced local favorites in batches, marking each batch synced and taking the new version
 * from the reply. The payload is true only when the final version differs from the one read at the
 * start.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.favor.Favor;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteSyncTask extends BaseApiTask {
	
	/**
	 * Counts push rounds; it is set to zero only in the constructor, so rounds add up across every
	 * call on the same instance.
	 */
	private int time;

	@Override
	protected Object doInBackground() {
		return syncFavorites();
	}

	public FavoriteSyncTask(Context context) {
		super(context);
		setShowToast(false);
		setShowMessage(false);
		
		time = 0;
	}
	
	protected ApiResult syncFavorites() {
		ApiResult result = null;
		User user = AccountManager.getInstance(context).getUser();
		if (user == null) {
			result = ApiResult.of(1);
		} else {
			PreferenceHelper preference = PreferenceHelper.getInstance(context);
			// On a first sync this is null and is passed as the pull version.
			String preVersion = preference.getString("favor_current_version" + user.uid, null);
			String version = preVersion;
			boolean continues = true;
			try {
				JSONArray array;
				int size;
				// pull remote favorites page by page while the server reports more
				while (continues) {
					JSONObject resultJson = new UserApi(context).pullFavorites(version).asJSONObject();
					result = parseResponse(resultJson);
					if (result != null) {
						// A server error mid-pull returns at once; versions saved for earlier
						// pages stay in preferences, so the next run resumes from the last saved
						// page.
						return result;
					}
					JSONObject dataJson = resultJson.getJSONObject("data");
					array = dataJson.optJSONArray("favorites");
					size = array == null ? 0 : array.length();
					if (size > 0) {
						List<Favor> favorList = new ArrayList<Favor>(size);
						for (int i = 0; i < size; i++) {
							// Entries that fromJson maps to null are dropped without failing the
							// page.
							Favor favor = Favor.fromJson(array.getJSONObject(i));
							if (favor != null) {
								favorList.add(favor);
							}
						}
						DaoProvider.getListingStore(context).save(favorList);
					}
					version = dataJson.getString("last");
					// Saved after every page so progress survives a later failure.
					preference.put("favor_current_version" + user.uid, version);
					
					// optBoolean gives false when "continue" is absent, which ends the pull loop.
					continues = dataJson.optBoolean("continue");
				}
				// push local changes, at most 20 rounds
		        while (time < 20) {
		        	// The uid is parsed as a long; a non-numeric uid throws and the run ends as
		        	// type 1.
		        	List<Favor> favors = DaoProvider.getListingStore(context).getUnsynced(Long.valueOf(user.uid).longValue());
		            if (favors == null || favors.size() <= 0) {
		                break;
		            }
		            time++;
		            JSONObject resultJson = new UserApi(context).pushFavorites(favors).asJSONObject();
		            result = parseResponse(resultJson);
		            if (result != null) {
		                return result;
		            }
		            // Marked synced only after the server accepted the batch, so a failed push
		            // leaves it to be sent again.
		            DaoProvider.getListingStore(context).markSynced(favors);
		            version = resultJson.getJSONObject("data").getString("last");
		            preference.put("favor_current_version" + user.uid, version);
		        }
				PreferenceHelper.getInstance(context).put("favor_sync_time" + user.uid, System.currentTimeMillis());
				// Example: saved version "a" and pull returns "b" gives true; if every reply
				// returns "a" again the payload is false.
				result = ApiResult.of(0, null, version != null && !version.equals(preVersion));
			} catch (Exception e) {
				e.printStackTrace();
				result = ApiResult.of(1);
			}
		}
		return result;
	}

}
