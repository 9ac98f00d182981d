/*
 * Stand-in for cn.sharesdk.renren.Renren, the Renren platform of ShareSDK 2.x (not
 * published under this package; its servers can't be had). See cn.sharesdk.framework.Platform.
 */
package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {

    public static final String NAME = "Renren";

    public Renren(Context context) {
        super(context, NAME);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
