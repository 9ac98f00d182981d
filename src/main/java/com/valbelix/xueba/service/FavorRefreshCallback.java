/*
 * On a type-0 result whose data is true it sends a local REFRESH_FAVOR broadcast. Then, whatever
 * the outcome, it sets favorDone and calls stopIfAllDone on the service.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class FavorRefreshCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    FavorRefreshCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        // The && short-circuits, so the Boolean cast runs only on a type-0 result, and such a
        // result must carry a Boolean.
        if (result.type == 0 && (Boolean) result.data) {
            LocalBroadcastManager.getInstance(updateService).sendBroadcast(new Intent("com.valbelix.xueba.action.br.REFRESH_FAVOR"));
        }
        updateService.favorDone = true;
        updateService.stopIfAllDone();
    }
}
