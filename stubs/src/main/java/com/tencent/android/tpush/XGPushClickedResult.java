/*
 * Stand-in for com.tencent.android.tpush.XGPushClickedResult of the Tencent XG push SDK (not
 * published under a coordinate that can be had; its push servers can't be had). Nothing is
 * pushed here, so no notification is ever shown or clicked and none of these is made.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private XGPushClickedResult() {
    }
}
