/*
 * Handles the message-count request. It sets msgCountDone, sends a local REFRESH_MSG broadcast
 * only when a successful result reports more than zero messages, and then calls stopIfAllDone.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class MsgCountCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    MsgCountCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        updateService.msgCountDone = true;
        // The checks short-circuit, so the Integer cast runs only on a non-null type-0 result; a
        // count of 0 sends no broadcast.
        if (result != null && result.type == 0 && (Integer) result.data > 0) {
            Intent intent = new Intent("com.valbelix.xueba.action.br.REFRESH_MSG");
            LocalBroadcastManager.getInstance(updateService).sendBroadcast(intent);
        }
        updateService.stopIfAllDone();
    }
}
