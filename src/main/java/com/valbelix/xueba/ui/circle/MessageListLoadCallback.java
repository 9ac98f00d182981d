/*
 * Handles the first-page load of the message list. On type 0 it replaces the adapter's items, sets
 * the empty view text and sends a local refresh broadcast, and on type 1 it shows the failure
 * toast.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class MessageListLoadCallback implements ApiRequest.ResultCallback {

    final FragmentMessageList owner;

    MessageListLoadCallback(FragmentMessageList owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
    }

    public void handleResponse(ApiResult result) {
        owner.pullToRefreshList.j();
        if (result.type == 0) {
            List items = (List) result.data;
            owner.adapter.refresh(items);
            // The empty text is set only after a successful load, so a failed load leaves whatever
            // text the view had before.
            owner.emptyView.setText(R.string.empty_text_message);

            // The broadcast goes out only after a successful load.
            LocalBroadcastManager.getInstance(owner.context).sendBroadcast(
                    new Intent("com.valbelix.xueba.action.br.REFRESH_MSG"));
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
