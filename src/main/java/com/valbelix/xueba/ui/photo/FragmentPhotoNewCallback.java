/*
 * Handles a refresh of the photo fragment: every result ends the pull-to-refresh animation; on
 * success it updates the banner, replaces the tag adapter's items, stores the hot_feedphoto_new
 * flag as false and sends a local PHOTO_NEW broadcast.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class FragmentPhotoNewCallback implements ApiRequest.ResultCallback {

    final FragmentPhoto fragment;

    FragmentPhotoNewCallback(FragmentPhoto fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResult) obj);
    }

    @Override
    public void onStart() {
    }

    public void handleResult(ApiResult result) {
        fragment.pullListView.onRefreshComplete();
        if (result.type == 0) {
            fragment.updateBanner();
            fragment.tagAdapter.refresh((List) result.data);
            // Done only on success, after the list is replaced; a failed refresh leaves the stored
            // flag unchanged and sends nothing.
            PreferenceHelper.getInstance(fragment.context).putBoolean(
                    "hot_feedphoto_new", false);
            LocalBroadcastManager.getInstance(fragment.context).sendBroadcast(
                    new Intent("com.valbelix.xueba.action.br.PHOTO_NEW"));
        }
    }
}
