/*
 * Runs one forum moderation call on a target id through ForumApi, chosen by fetchType, and maps
 * the outcome to an ApiResult with no payload. fetchCircleData does the work in the background
 * step; the fields set by the constructor are its only input.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

public class CircleFetchTask extends BaseApiTask {
	private int fetchType;
	private long targetId;
	private int pageIndex;

	public CircleFetchTask(Context context, int fetchType, long targetId,
			int pageIndex) {
		super(context);
		this.fetchType = fetchType;
		this.targetId = targetId;
		this.pageIndex = pageIndex;
		setShowMessage(true);
	}

	@Override
	protected ApiResult doInBackground() {
		return fetchCircleData();
	}

    protected ApiResult fetchCircleData() {
        // With no network it returns type 2 before any ForumApi is built.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ApiResult.of(2);
        }
        
        ApiResult result = null;
        try {
            ForumApi api = new ForumApi(context);
            HttpResponse response = null;
            // 1 and 2 add and remove elite, 3 and 4 lock and unlock, 5 and 6 add and remove top
            // (the caller's action codes), and only 5 and 6 use pageIndex. Any other fetchType
            // leaves response null and gives type 1.
            switch (fetchType) {
                case 1:
                    response = api.addElitePost(targetId);
                    break;
                case 2:
                    response = api.removeElitePost(targetId);
                    break;
                case 3:
                    response = api.lockPost(targetId);
                    break;
                case 4:
                    response = api.unlockPost(targetId);
                    break;
                case 5:
                    response = api.addTopPost(targetId, pageIndex);
                    break;
                case 6:
                    response = api.removeTopPost(targetId, pageIndex);
                    break;
            }
            // A null from parseResponse counts as success and gives type 0. Any other parsed
            // result is passed on unchanged.
            if (response == null) {
                return ApiResult.of(1);
            }
            result = parseResponse(response.getJson());
            if (result == null) {
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            // Any exception, including one from getJson, gives type 1 without logging.
            result = ApiResult.of(1);
        }
        return result;
    }
}
