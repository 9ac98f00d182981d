/*
 * Wraps an optional caller callback around an EaseMob login started by EaseMobHelper.loginEaseMob.
 * On success it loads all conversations and sends a local REFRESH_CHAT broadcast. When a caller
 * callback exists, it also sends an EASEMOB_LOGIN broadcast before forwarding success. Errors are
 * logged and forwarded.
 */
package com.valbelix.xueba.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.valbelix.lib.util.Logger;

/**
 * 执行登录环信的回调
 */
final class LoginCallback implements EMCallBack {
    
    final Context context;
    final EMCallBack callback;
    
    LoginCallback(Context context, EMCallBack callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        Logger.debug("login success!");
        EMChatManager.getInstance().loadAllConversations();
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.valbelix.xueba.action.br.REFRESH_CHAT"));
        if (this.callback != null) {
            // This broadcast goes through Context.sendBroadcast rather than the local manager, and
            // is sent only when a caller callback was given.
            this.context.sendBroadcast(new Intent("com.valbelix.xueba.action.br.EASEMOB_LOGIN"));
            this.callback.onSuccess();
        }
    }

    @Override
    public void onProgress(int progress, String status) {
        
    }

    @Override
    public void onError(int code, String status) {
        Logger.debug("code = " + code + " success = " + status);
        if (this.callback != null) {
            this.callback.onError(code, status);
        }
    }
}
