/*
 * Sets userInfoDone, sends a local REFRESH_USER broadcast only when the result type is 7, and then
 * calls stopIfAllDone.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class UserRefreshCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    UserRefreshCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        updateService.userInfoDone = true;
        // result is read without a null check, so this callback needs a non-null result.
        if (result.type == 7) {
            Intent intent = new Intent("com.valbelix.xueba.action.br.REFRESH_USER");
            LocalBroadcastManager.getInstance(updateService).sendBroadcast(intent);
        }
        updateService.stopIfAllDone();
    }
}
