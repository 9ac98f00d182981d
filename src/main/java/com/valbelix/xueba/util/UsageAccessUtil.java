/*
 * Checks whether the app can read usage statistics and prompts the user to grant that access, with
 * UsageAccessGuideCallback handling the dialog's buttons.
 */
package com.valbelix.xueba.util;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.valbelix.xueba.R;

import java.util.List;

public class UsageAccessUtil {

    /**
     * Returns true when at least one default activity resolves the usage-access settings action,
     * the screen the guide dialog opens.
     */
    public static boolean isUsageAccessSettingsAvailable(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean hasUsageStats(Context context) {
        long currentTime = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Queries everything from epoch 0 until now. Any non-empty result counts as having usage
        // stats, while a null or empty list gives false.
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0L, currentTime);
        return statsList != null && !statsList.isEmpty();
    }

    public static void showUsageAccessGuide(Context context) {
        DialogUtils.showDetectDialog(context, R.drawable.ic_detect_guide,
                "请为学霸开启“允许使用访问记录”权限。如下图所示：",
                "去开启", new UsageAccessGuideCallback(context));
    }
}
