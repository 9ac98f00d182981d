/*
 * Handles one of UpdateDataService's requests: whatever the result, even null, it sends a local
 * REFRESH_CHAT broadcast, then sets easemobDone. It calls stopIfAllDone only after the flag is
 * set, so that check sees this request as finished.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class ChatRefreshCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    ChatRefreshCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        Intent easemobIntent = new Intent("com.valbelix.xueba.action.br.REFRESH_CHAT");
        LocalBroadcastManager.getInstance(updateService).sendBroadcast(easemobIntent);
        updateService.easemobDone = true;
        updateService.stopIfAllDone();
    }
}
