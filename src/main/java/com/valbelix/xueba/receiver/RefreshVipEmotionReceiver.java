/*
 * Refreshes an EmotionView's groups when the local REFRESH_VIPEMOTION broadcast arrives. The owner
 * calls register and unregister, which add or remove this receiver with LocalBroadcastManager
 * through the context stored at construction. The registered flag makes repeated calls to either
 * one a no-op.
 */
package com.valbelix.xueba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.xueba.view.EmotionView;

public class RefreshVipEmotionReceiver extends BroadcastReceiver {
    /**
     * Blocks double registration, and blocks unregistering a receiver that was never added.
     */
    boolean registered = false;
    Context appContext;
    EmotionView emotionView;

    public RefreshVipEmotionReceiver(Context context, EmotionView emotionView){
        this.appContext = context;
        this.emotionView = emotionView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action != null && "com.valbelix.xueba.action.br.REFRESH_VIPEMOTION".equals(action) && this.emotionView != null){
            // Uses the context given to the constructor, not the one passed to onReceive.
            this.emotionView.refreshGroups(this.appContext);
        }
    }

    public void register(){
        if (!registered){
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valbelix.xueba.action.br.REFRESH_VIPEMOTION");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(this,
                    filter);
        }
    }

    public void unregister(){
        if (registered){
            registered = false;
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }
    }

}
