/*
 * Blocks or unblocks the user identified by key through UserApi and reports the outcome as an
 * ApiResult.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class RecordFetchTask extends BaseApiTask {

    private int type;

    public String key;

    @Override
    protected Object doInBackground() {
        return fetchRecords();
    }

    public RecordFetchTask(Context context, int type, String key) {
        super(context);
        this.type = type;
        this.key = key;
        setShowMessage(true);
    }

    /**
     * Type 1 calls blockUser and any other value calls unblockUser. A reply that parseResponse
     * accepts (null) becomes code 0, a non-null result is returned as is, and any exception, a
     * null response included, gives code 1.
     */
    protected ApiResult fetchRecords() {
        UserApi api = new UserApi(context);
        ApiResult result;
        try {
            HttpResponse response;
            if (type == 1) {
                response = api.blockUser(key);
            } else {
                response = api.unblockUser(key);
            }
            JSONObject json = response.getJson();
            result = parseResponse(json);
            if (result == null) {
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }
}
