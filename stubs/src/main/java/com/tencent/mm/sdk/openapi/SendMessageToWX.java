/*
 * Stand-in for com.tencent.mm.sdk.openapi.SendMessageToWX
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    /** A message to share: scene 0 is a chat, 1 the timeline. */
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
