/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
