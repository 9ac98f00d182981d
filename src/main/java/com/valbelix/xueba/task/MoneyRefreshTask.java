/*
 * Fetches the user's points balance and stores the "data" string under "money" in preferences. On
 * success, onResult sends a REFRESH_MONEY local broadcast on the UI thread, so in-process
 * receivers learn that the stored value changed.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class MoneyRefreshTask extends BaseApiTask {

    @Override
    protected void onPostExecute(Object result) {
        // Routes to onResult so the broadcast follows the finished fetch.
        onResult((ApiResult) result);
    }

    @Override
    protected Object doInBackground() {
        return refreshMoney();
    }

    public MoneyRefreshTask(Context context) {
        super(context);
    }
    
    protected ApiResult refreshMoney() {
        ApiResult result;
        UserApi api = new UserApi(context);
        try {
            HttpResponse response = api.getPoints();
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                // getString returns a numeric "data" in its string form; a missing "data" throws
                // and gives type 1.
                String money = resultJson.getString("data");
                PreferenceHelper.getInstance(context).put("money", money);

                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);
        // Broadcast only for type 0, which means the new balance is already stored.
        if (result.type == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.valbelix.xueba.action.br.REFRESH_MONEY"));
        }
    }
}
