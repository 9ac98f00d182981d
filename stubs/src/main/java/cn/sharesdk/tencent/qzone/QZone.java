/*
 * Stand-in for cn.sharesdk.tencent.qzone.QZone, the QZone platform of ShareSDK 2.x (not
 * published under this package; its servers can't be had). See cn.sharesdk.framework.Platform.
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone(Context context) {
        super(context, NAME);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
