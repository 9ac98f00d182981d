/*
 * Applies a refreshed user profile on a type-0 result. It clears the update_user_info flag, makes
 * the returned User current in AccountManager, saves it, records the VIP expiry and sends a local
 * UPDATE_USER broadcast. refreshDone and stopIfAllDone follow in every case, including a null
 * result.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class UserInfoCallback implements ApiRequest.ResultCallback<ApiResult> {

    final UpdateDataService updateService;

    UserInfoCallback(UpdateDataService updateService) {
        this.updateService = updateService;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void handleResult(ApiResult result) {
        if (result != null && result.type == 0) {
            PreferenceHelper.getInstance(updateService).putBoolean("update_user_info", false);
            User user = (User) result.data;
            AccountManager.getInstance(updateService).setUser(user);
            user.saveLocally(updateService);
            if (user.vip != null && user.vip.expireTime > 0) {
                // expireTime is read as seconds remaining and turned into an absolute time in
                // seconds: for example, 86400 received at time T stores T + 86400, one day ahead.
                PreferenceHelper.getInstance(updateService).putLong("vip_expire_time", System.currentTimeMillis() / 1000L + user.vip.expireTime);
                // 7 * 24 * 60 * 60 = 604800 seconds; with more than a week left, the three
                // expiry-hint preference keys are removed.
                if (user.vip.expireTime > 7 * 24 * 60 * 60) {
                    PreferenceHelper.getInstance(updateService).removeKeys(new String[]{"vip_week_hint", "vip_3days_hint", "vip_expire_hint"});
                }
            }
            LocalBroadcastManager.getInstance(updateService).sendBroadcast(new Intent("com.valbelix.xueba.action.br.UPDATE_USER"));
        }
        updateService.refreshDone = true;
        updateService.stopIfAllDone();
    }
}
