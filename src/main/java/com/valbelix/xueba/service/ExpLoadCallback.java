/*
 * Stores a fetched Exp on the signed-in user. On a type-0 result it sets the data on
 * AccountManager's current user and saves that user locally, then calls stopIfAllDone on the
 * service.
 */
package com.valbelix.xueba.service;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Exp;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class ExpLoadCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    ExpLoadCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        // expDone is set before the result is checked, so a null or non-zero-type result still
        // counts as finished.
        updateService.expDone = true;
        if (result != null && result.type == 0) {
            Exp exp = (Exp) result.data;
            User user = AccountManager.getInstance(updateService).getUser();
            user.exp = exp;
            user.saveLocally(updateService);
        }
        updateService.stopIfAllDone();
    }
}
