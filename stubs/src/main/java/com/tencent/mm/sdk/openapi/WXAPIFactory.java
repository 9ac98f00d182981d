/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory
 * of the old WeChat SDK (package com.tencent.mm.sdk, not published any more; the served SDK
 * lives under com.tencent.mm.opensdk).
 * A plain stand-in: the API it makes answers whether WeChat is installed (it is not here) and
 * hands nothing on.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return isWeChatInstalled(app);
            }

            @Override
            public boolean sendReq(BaseReq request) {
                return isWeChatInstalled(app);
            }
        };
    }

    private static boolean isWeChatInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
