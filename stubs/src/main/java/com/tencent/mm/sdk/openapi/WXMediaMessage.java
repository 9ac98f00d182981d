/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public IMediaObject mediaObject;
    public byte[] thumbData;
    public String title;
    public String description;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** What a message carries: an image, an app or a web page. */
    public interface IMediaObject {
    }
}
