/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseReq
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
