/*
 * Completion callback for the message that SendCallback sends again; both outcomes refresh the
 * message's row through the adapter. chatAdapter.selectedIndex counts consecutive failures.
 * Success resets it to 0, and the third failure in a row resets it, logs out and logs in again
 * with no callback.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.valbelix.lib.util.Logger;

class ResendCallback implements EMCallBack {
    final SendCallback parent;

    ResendCallback(SendCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess() {
        this.parent.chatAdapter.notifyMessageChanged(this.parent.message, this.parent.holder);
        this.parent.chatAdapter.selectedIndex = 0;
    }

    @Override
    public void onError(int code, String message) {
        this.parent.chatAdapter.notifyMessageChanged(this.parent.message, this.parent.holder);

        // 连续失败多次后重新登录
        this.parent.chatAdapter.selectedIndex++;
        // For example, a count of 2 plus one more failure gives 3, which triggers the logout and
        // new login.
        if (parent.chatAdapter.selectedIndex > 2) {
            parent.chatAdapter.selectedIndex = 0;
            EMChatManager.getInstance().logout();
            Logger.log("TAG", "logout send text in background");
            EaseMobHelper.loginEaseMob(parent.chatAdapter.activity, null);
        }
    }

    @Override
    public void onProgress(int progress, String status) {

    }
}
