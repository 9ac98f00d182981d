/*
 * Stand-in for cn.sharesdk.sina.weibo.SinaWeibo, the Sina Weibo platform of ShareSDK 2.x (not
 * published under this package; its servers can't be had). See cn.sharesdk.framework.Platform.
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context, NAME);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
