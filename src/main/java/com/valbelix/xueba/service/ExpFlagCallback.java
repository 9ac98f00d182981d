/*
 * Completion callback for one UpdateDataService request that ignores the result's content. It sets
 * recordDone before calling stopIfAllDone, so the check sees the flag; cancellation does nothing.
 */
package com.valbelix.xueba.service;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class ExpFlagCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    ExpFlagCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        updateService.recordDone = true;
        updateService.stopIfAllDone();
    }
}
