/*
 * Completion callback for one UpdateDataService request that ignores the result's content. It sets
 * dailyDone before calling stopIfAllDone, so the check sees the flag; cancellation does nothing.
 */
package com.valbelix.xueba.service;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class ConfigLoadCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    ConfigLoadCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        updateService.dailyDone = true;
        updateService.stopIfAllDone();
    }
}
