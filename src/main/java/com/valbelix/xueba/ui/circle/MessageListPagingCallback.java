/*
 * Loads the next page of messages. onStart disables pull-to-refresh and shows the footer spinner,
 * and handleResponse restores pull-from-start and hides the spinner before it appends any returned
 * items.
 */
package com.valbelix.xueba.ui.circle;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class MessageListPagingCallback implements ApiRequest.ResultCallback {

    final FragmentMessageList owner;

    MessageListPagingCallback(FragmentMessageList owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        // While the mode is disabled, a pull gesture cannot start a refresh during the page
        // request.
        owner.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        owner.footView.showLoading();
    }

    public void handleResponse(ApiResult result) {
        // These are restored for every result type, so a failed page still leaves the list
        // pullable and the spinner hidden.
        owner.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        owner.footView.hideLoading();
        if (result.type == 0) {
            List items = (List) result.data;
            owner.adapter.addItems(items);
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
