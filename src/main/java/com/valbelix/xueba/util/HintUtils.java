package com.valbelix.xueba.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.NoticeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's own hint sentences, kept in the hint_custom table by type (0 sleep, 1 get-up,
 * 2 studying, 5 study reminder). Category 0 rows are the built-in instructions, category 1 the
 * user's sentences. A screen shows a custom sentence only while its switch preference
 * (boolean_custom_*) is on and at least one sentence of that type is stored; then one of them is
 * picked at random.
 *
 * Without a custom sentence, the hint screen shows a picture or a scolding line chosen by the
 * package of the app that was opened.
 */
public class HintUtils {

	private static final int[] randomIcons = {
			R.drawable.hint_icon_ant, R.drawable.hint_icon_baby,
			R.drawable.hint_icon_bee, R.drawable.hint_icon_books,
			R.drawable.hint_icon_panda, R.drawable.hint_icon_panjiu,
			R.drawable.hint_icon_researcher, R.drawable.hint_icon_child
	};

	private static HashMap<String, Integer> socialIcons;
	private static HashMap<String, Integer> messagingIcons;

	public static ArrayList<NoticeItem> loadCustomHints(Context context, int type) {
		return queryHints(context, "SELECT _id, content, type, category FROM hint_custom WHERE type = ? ORDER BY _id ASC",
				new String[] { String.valueOf(type) });
	}

	public static void insertCustomHint(Context context, NoticeItem hint) {
		hint.rowId = (int) DaoProvider.getDatabaseAccess(context).insert("hint_custom", hint.toContentValues());
	}

	public static void updateCustomHint(Context context, NoticeItem hint, int rowId) {
		DaoProvider.getDatabaseAccess(context).update("hint_custom", hint.toContentValues(),
				"_id = ?", new String[] { String.valueOf(rowId) });
	}

	public static void deleteCustomHint(Context context, int rowId) {
		DaoProvider.getDatabaseAccess(context).delete("hint_custom", "_id = ?",
				new String[] { String.valueOf(rowId) });
	}

	public static String getCustomSleepHint(Context context) {
		return getCustomHint(context, "boolean_custom_sleep", 0);
	}

	public static String getCustomGetupHint(Context context) {
		return getCustomHint(context, "boolean_custom_getup", 1);
	}

	public static String getCustomStudyHint(Context context) {
		return getCustomHint(context, "boolean_custom_study", 2);
	}

	public static String getCustomNotifHint(Context context) {
		return getCustomHint(context, "boolean_custom_notif", 5);
	}

	/**
	 * A string preference, or null when it is missing or empty.
	 */
	public static String getPreferenceString(Context context, String key) {
		String value = PreferenceHelper.getInstance(context).getString(key, null);
		return TextUtils.isEmpty(value) ? null : value;
	}

	/**
	 * The picture for an app opened during study: its own for the social apps, else a random one.
	 */
	public static int getStudyLogoRes(Context context, String className) {
		if (socialIcons == null) {
			socialIcons = new HashMap<String, Integer>();
			socialIcons.put("com.tencent.mm", R.drawable.hint_icon_wechat);
			socialIcons.put("com.sina.weibo", R.drawable.hint_icon_weibo);
			socialIcons.put("com.renren.mobile.android", R.drawable.hint_icon_renren);
			socialIcons.put("com.renren.xiaonei.android", R.drawable.hint_icon_renren);
		}
		if (!TextUtils.isEmpty(className) && socialIcons.containsKey(className)) {
			return socialIcons.get(className);
		}
		return randomIcons[AppUtils.randomIndex(randomIcons.length)];
	}

	/**
	 * The picture for an app opened during sleep: the messaging app's own, else the unknown one.
	 */
	public static int getSleepLogoRes(Context context, String className) {
		if (messagingIcons == null) {
			messagingIcons = new HashMap<String, Integer>();
			messagingIcons.put("com.tencent.mobileqq", R.drawable.app_icon_qq);
			messagingIcons.put("com.tencent.mm", R.drawable.app_icon_wechat);
			messagingIcons.put("com.immomo.momo", R.drawable.app_icon_momo);
			messagingIcons.put("com.sina.weibo", R.drawable.app_icon_weibo);
			messagingIcons.put("com.renren.mobile.android", R.drawable.app_icon_renren);
			messagingIcons.put("com.renren.xiaonei.android", R.drawable.app_icon_renren);
		}
		if (!TextUtils.isEmpty(className) && messagingIcons.containsKey(className)) {
			return messagingIcons.get(className);
		}
		return R.drawable.hint_message_unknown;
	}

	public static String getStudyPunishHint(Context context, String className) {
		String label = appLabel(context, className);
		return label == null ? "学习时间，不许玩手机！" : "学习时间，不许玩" + label + "！";
	}

	public static String getSleepPunishHint(Context context, String className) {
		String label = appLabel(context, className);
		return label == null ? "该睡觉了，放下手机！" : "该睡觉了，不许玩" + label + "！";
	}

	private static String getCustomHint(Context context, String switchKey, int type) {
		if (!PreferenceHelper.getInstance(context).getBoolean(switchKey, false)) {
			return null;
		}
		List<NoticeItem> hints = queryHints(context,
				"SELECT _id, content, type, category FROM hint_custom WHERE type = ? AND category = 1 ORDER BY _id ASC",
				new String[] { String.valueOf(type) });
		if (hints.isEmpty()) {
			return null;
		}
		return hints.get(AppUtils.randomIndex(hints.size())).content;
	}

	private static ArrayList<NoticeItem> queryHints(Context context, String sql, String[] args) {
		ArrayList<NoticeItem> hints = new ArrayList<NoticeItem>();
		Cursor cursor = null;
		try {
			cursor = DaoProvider.getDatabaseAccess(context).query(sql, args);
			while (cursor != null && cursor.moveToNext()) {
				NoticeItem item = new NoticeItem();
				item.rowId = cursor.getInt(0);
				item.content = cursor.getString(1);
				item.type = cursor.getInt(2);
				item.category = cursor.getInt(3);
				hints.add(item);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hints;
	}

	private static String appLabel(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		String label = AppUtils.getAppLabel(context, packageName);
		return TextUtils.isEmpty(label) ? null : label;
	}
}
