/*
 * Handles the unfollow confirm dialog: confirming asks the owning adapter to send action 2 for the
 * user, and cancelling does nothing.
 */
package com.valbelix.xueba.adapter;

import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.util.DialogUtils;

class UnfollowConfirmListener implements DialogUtils.ConfirmListener {
    /** User entity associated with the confirm. */
    private final User user;
    private final FriendListAdapter owner;

    UnfollowConfirmListener(FriendListAdapter owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onConfirm() {
        owner.requestFollow(2, user);
    }

    @Override
    public void onCancel() {
    }
}
