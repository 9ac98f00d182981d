/*
 * Sends the account and password strings through QuestionApi.reportQuestion in the background step
 * and returns an ApiResult with no payload.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

public class AccountLoginTask extends BaseApiTask {
    /**
     * Both fields are public and are set only by the constructor here.
     */
    public String account;
    public String accountPassword;

    public AccountLoginTask(Context context, String account,
            String accountPassword) {
        super(context);
        this.account = account;
        this.accountPassword = accountPassword;
        setShowMessage(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return loginAccount();
    }

    protected ApiResult loginAccount() {
        ApiResult result = null;
        // The result is type 2 with no network, 6 for a null response, 1 for any exception, and 0
        // when parseResponse returns null. Any non-null parsed result is passed on unchanged.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
            return result;
        }
        QuestionApi api = new QuestionApi(context);
        try {
            HttpResponse response = api.reportQuestion(account, accountPassword);
            if (response == null) {
                result = ApiResult.of(6);
                return result;
            }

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
