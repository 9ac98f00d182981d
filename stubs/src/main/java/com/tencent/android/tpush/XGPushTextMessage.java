/*
 * Stand-in for com.tencent.android.tpush.XGPushTextMessage of the Tencent XG push SDK (not
 * published under a coordinate that can be had; its push servers can't be had): a pushed text
 * message, as XGPushBaseReceiver reads it from the push broadcast.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String content;

    XGPushTextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
