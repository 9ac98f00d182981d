/*
 * Bans or unbans a user through ForumApi according to fetchType, using keyword as the user
 * argument, and returns an ApiResult with no payload.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

public class ForumFetchTask extends BaseApiTask {
    private int fetchType;
    private String keyword;
    private int pageIndex;

    public ForumFetchTask(Context context, int fetchType, String array,
            int pageIndex) {
        super(context);
        this.fetchType = fetchType;
        // The constructor's array argument is stored as keyword and sent to both calls.
        this.keyword = array;
        this.pageIndex = pageIndex;
        setShowMessage(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return fetchForum();
    }

    protected ApiResult fetchForum() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ApiResult.of(2);
        }

        ApiResult result = null;
        try {
            ForumApi api = new ForumApi(context);
            HttpResponse response = null;
            // A fetchType of 1 bans, passing pageIndex as a second argument, and 2 unbans. Any
            // other fetchType leaves response null, which gives type 1.
            switch (fetchType) {
                case 1:
                    response = api.banUser(keyword, pageIndex);
                    break;
                case 2:
                    response = api.unbanUser(keyword);
                    break;
            }
            if (response == null) {
                return ApiResult.of(1);
            }
            // A null parseResponse result becomes type 0, and any exception becomes type 1.
            result = parseResponse(response.getJson());
            if (result == null) {
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }
}
