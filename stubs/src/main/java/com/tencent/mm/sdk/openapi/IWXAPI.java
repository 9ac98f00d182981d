/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands the request to WeChat; false when WeChat is not installed. */
    boolean sendReq(BaseReq request);
}
