/*
 * Removes local data in the background, in this order: the listed preference keys, stored circle,
 * forum and question rows, push settings, the account session, and finally Easemob unread counts.
 * clearData runs these steps in sequence without error handling, so an exception in one step stops
 * the ones after it.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.PushConfig;

public class ClearLocalDataTask extends ApiRequest<Void, Void, Void> {
    /**
     * The context is kept as given rather than converted to the application context.
     */
    private Context context;
    
    /**
     * These keys are removed in a single PreferenceHelper.removeKeys call. The array is protected
     * and static, so subclasses can read it.
     */
    protected static final String[] clearedPrefKeys = {
        "day_count", "last_check_time",
        "user_total_time", "cache_study_average_last_update",
        "oauth", "user",
        "int_check_in_days", "long_last_check_in_time",
        "tencent_oauth", "message_count_manager",
        "push_message_config",
        "home_recommned_time", "explore_items_time",
        "explore_items", "home_recommend_new0",
        "home_recommend_new1", "home_recommend_new2",
        "home_recommend_new3", "vip_expire_time",
        "vip_week_hint", "vip_3days_hint",
        "vip_expire_time", "money"
    };

    public ClearLocalDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground() {
        return clearData();
    }

    protected Void clearData() {
        // 清楚预设数据
        PreferenceHelper.getInstance(context).removeKeys(clearedPrefKeys);

        // 清除圈子数据
        DaoProvider.getCircleDao(context).deleteByType(3);
        // Forum rows with local_type 1 and 2 are removed through parameterised deletes. Question
        // rows with the same two values are removed through formatted SQL, where the values are
        // fixed ints.
        DaoProvider.getDatabaseAccess(context).delete("forum",
                "local_type = ?", new String[] {
                        String.valueOf(1)
                });
        DaoProvider.getDatabaseAccess(context).delete("forum",
                "local_type = ?", new String[] {
                        String.valueOf(2)
                });
        DaoProvider.getDatabaseAccess(context).execSql(
                String.format("DELETE FROM question WHERE local_type = %s;",
                        String.valueOf(1)));
        DaoProvider.getDatabaseAccess(context).execSql(
                String.format("DELETE FROM question WHERE local_type = %s;",
                        String.valueOf(2)));

        // 重置推送设置
        PushConfig.getInstance(context).reset();

        // 注销账号
        AccountManager.getInstance(context).logout();

        // 重置环信所有消息的未读数为0
        EMChatManager.getInstance().resetAllUnreadMsgCount();

        return null;
    }
}
