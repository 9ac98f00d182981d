/*
 * Stand-in for com.tencent.android.tpush.XGPushRegisterResult of the Tencent XG push SDK (not
 * published under a coordinate that can be had; its push servers can't be had): the device token
 * a registration gave.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + "]";
    }
}
