/*
 * Applies one-time changes when the app upgrades from an older stored version. upgradeSettings
 * adjusts preference flags and may start a file transfer task. upgradeData rewrites database rows
 * and copies old favorites into the listing store. Each step is gated by a range on oldVersion, so
 * an upgrade from far back runs every step whose range includes it; newVersion is never read. The
 * migration helpers read the current user from AccountManager and stamp that id on what they
 * write.
 */
package com.valbelix.xueba.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.LegacyRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.favor.FavorPost;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.task.TransferDataTask;

import java.util.List;

public class DataUpgrader {

    public static void upgradeSettings(Context context, int oldVersion, int newVersion) {
        if (oldVersion < 24) {
            PreferenceHelper.getInstance(context).putBoolean("msg_hint_custom", true);
        }

        // Version 1 is excluded by the lower bound, so an upgrade from version 1 never runs the
        // transfer. The task starts only when FileUtils reports the SD card as mounted; otherwise
        // this step is skipped and not retried.
        if (oldVersion > 1 && oldVersion <= 26) {
            if (FileUtils.isSdcardMounted()) {
                TransferDataTask task = new TransferDataTask(context);
                task.startTask(new Void[]{});
            }
        }

        if (oldVersion > 1 && oldVersion <= 28) {
            PreferenceHelper.getInstance(context).putBoolean("guide_click_setting", false);
        }

        // The blocks are independent, so their order does not matter. For oldVersion 5 all five
        // run: msg_hint_custom is set true, the transfer task starts, guide_click_setting and
        // whether_show_guide are set false, and the six keys are removed.
        if (oldVersion < 53) {
            PreferenceHelper.getInstance(context).putBoolean("whether_show_guide", false);
        }

        if (oldVersion < 41) {
            PreferenceHelper.getInstance(context).removeAll(new String[]{
                    "home_recommend_new0",
                    "home_recommend_new1",
                    "home_recommend_new2",
                    "home_recommend_new3",
                    "home_recommned_time",
                    "explore_items_time"
            });
        }

        // This runs on every call whatever the versions, so explore_items_time is cleared even for
        // versions 41 and up, which skip the block above.
        PreferenceHelper.getInstance(context).remove("explore_items_time");
    }

    public static void upgradeData(Context context, int oldVersion, int newVersion) {
        // For example, oldVersion 5 skips this step, runs migrateFavorArticles (range 2 to 7) and
        // skips migrateFavorPosts (range 8 to 14). The two favor ranges do not overlap, so at most
        // one favor migration runs.
        if (oldVersion < 4) {
            updateStudyRecordUserId(context);
        }

        if (oldVersion > 1 && oldVersion <= 7) {
            migrateFavorArticles(context);
        }

        if (oldVersion > 7 && oldVersion <= 14) {
            migrateFavorPosts(context);
        }
    }

    /**
     * Stamps every existing study_record row with the logged-in user's id, one UPDATE per _id read
     * from the cursor. With no user or uid it returns without touching the table. Any exception
     * stops the loop and is dropped, and rows already updated stay updated.
     */
    private static void updateStudyRecordUserId(Context context) {
        User user = AccountManager.getInstance(context).getUser();
        if (user != null && user.uid != null) {
            long userId = Integer.valueOf(user.uid);
            Cursor cursor = null;
            try {
                cursor = DaoProvider.getDatabaseAccess(context).query("SELECT _id FROM study_record", new String[]{});
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int recordId = cursor.getInt(0);
                        ContentValues values = new ContentValues();
                        values.put("user_id", userId);
                        DaoProvider.getDatabaseAccess(context).update("study_record", values, "_id = ?", new String[]{String.valueOf(recordId)});
                    }
                }
            } catch (Exception e) {
            } finally {
                // The cursor is handed to ToastHelper.closeCursor in finally on both success and
                // exception; it is still null here if the query itself threw.
                ToastHelper.closeCursor(cursor);
            }
        }
    }

    /**
     * Copies each row of favor_article_table, in _id order, into the listing store as a FavorWeb
     * of type 2, built from the name and URL columns. userId stays 0 when no user is signed in. An
     * exception ends the copy silently, keeping the favorites already added.
     */
    private static void migrateFavorArticles(Context context) {
        User user = AccountManager.getInstance(context).getUser();
        long userId = 0;
        if (user != null && user.uid != null) {
            userId = Long.parseLong(user.uid);
        }
        Cursor cursor = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(context).query("SELECT " +
                    "article_id, article_name, article_url FROM favor_article_table ORDER BY _id ASC ", new String[]{});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FavorWeb webFavor = new FavorWeb(cursor.getString(1), cursor.getString(2), userId, 2);
                    DaoProvider.getListingStore(context).addFavor(webFavor);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
    }

    private static void migrateFavorPosts(Context context) {
        User user = AccountManager.getInstance(context).getUser();
        long userId = 0;
        if (user != null && user.uid != null) {
            userId = Long.parseLong(user.uid);
        }

        List<LegacyRecord> jobRecords = DaoProvider.getUserDao(context).queryAll();
        // Walks the legacy records from last to first. Level 1 becomes FavorWeb type 2, level 2
        // becomes type 5, and any other level is skipped.
        for (int i = jobRecords.size() - 1; i >= 0; i--) {
            LegacyRecord record = jobRecords.get(i);
            FavorWeb webFavor = null;
            if (record.level == 1) {
                webFavor = new FavorWeb(record.body, record.title, userId, 2);
            } else if (record.level == 2) {
                webFavor = new FavorWeb(record.body, record.title, userId, 5);
            }

            if (webFavor != null) {
                DaoProvider.getListingStore(context).addFavor(webFavor);
            }
        }

        // The circle posts returned for 4, ordered by _id ascending, are then added as FavorPost
        // entries. This method has no try/catch, so a failure here or above propagates to the
        // caller of upgradeData.
        List<Post> circleFavors = DaoProvider.getCircleDao(context).queryPosts(4, "_id ASC");
        for (Post post : circleFavors) {
            FavorPost favorPost = new FavorPost(post, userId);
            DaoProvider.getListingStore(context).addFavor(favorPost);
        }
    }
}
