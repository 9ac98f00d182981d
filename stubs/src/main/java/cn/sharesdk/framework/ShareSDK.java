/*
 * Stand-in for cn.sharesdk.framework.ShareSDK of ShareSDK 2.x (not published under this package;
 * its sign-in and share servers can't be had). Hands out the three platforms the app uses.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    /**
     * A platform of this name (SinaWeibo, Renren or QZone), or null. Each call gives a new
     * instance with no listener; the session it reads is kept per platform name.
     */
    public static Platform getPlatform(Context context, String name) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(app);
        } else if (Renren.NAME.equals(name)) {
            return new Renren(app);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(app);
        }
        return null;
    }
}
