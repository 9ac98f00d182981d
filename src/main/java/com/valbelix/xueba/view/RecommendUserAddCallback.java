/*
 * Confirm handler that asks the user adapter to send a follow request for the given user with
 * argument 2; cancelling does nothing.
 */
package com.valbelix.xueba.view;

import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.DialogUtils;

/**
 * 关注用户监听
 */
class RecommendUserAddCallback implements DialogUtils.ConfirmListener {
    final User user;
    final RecommendUserView.UserAdapter callback;

    RecommendUserAddCallback(RecommendUserView.UserAdapter callback, User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onConfirm() {
        callback.requestFollow(2, user);
    }

    @Override
    public void onCancel() {
    }
}
