/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper at schema version
 * 23. onCreate builds all tables, triggers and indexes through createTables, then seeds default
 * alarms, lesson reminders, to-do tips and hint rows. onUpgrade drops a few tables, reruns the
 * same createTables, and then applies column additions and seed inserts, each gated on the old
 * version. Most statements go through execSql, which prints and swallows SQLException, so each
 * statement succeeds or fails on its own; hint inserts call db.execSQL directly and let errors
 * escape. The context kept from the constructor is read only when saved custom hints are moved out
 * of preferences.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.util.HintUtils;

/**
 * SQLiteOpenHelper compares the version stored in the file with the one passed to super and calls
 * onCreate for a new file or onUpgrade for an older one.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Logger used by onOpen and onUpgrade to record versions.
	 */
	private Logger log = ToastHelper.getLogger(getClass());

	/**
	 * Kept only for insertCustomHints, which reads preference strings through it.
	 */
	private Context context;

	/**
	 * Database name "xueba", default cursor factory, version 23; raising this number makes the
	 * next open call onUpgrade with the stored version as oldVersion.
	 */
	public DatabaseHelper(Context context) {
		// 创建基本数据库
		super(context, "xueba", null, 23);
		this.context = context;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// getVersion returns the version SQLiteOpenHelper wrote after create or upgrade; it is
		// only logged, and no schema work happens on open.
		int version = db.getVersion();
		log.i(version);
	}

	/**
	 * Goes from oldVersion straight to 23 in one pass, so each block below tests oldVersion
	 * instead of stepping one version at a time, and several blocks can apply together. Example,
	 * oldVersion 15: forum is dropped, then the blocks at 112, 120, 128 (favor only), 140, 145,
	 * 149 and 153 run, while those for 8, 1, 3, 4, 10, 12 and 14 are skipped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.i(String.format("database upgrade from version %d to version %d", oldVersion, newVersion));
		
		// At 16 or below forum is dropped so that createTables rebuilds it with apps and ads
		// already present.
		if (oldVersion <= 16) {
			execSql(db, "DROP TABLE IF EXISTS forum;");
		}
		// These are dropped on every upgrade whatever the old version; createTables rebuilds none
		// of them.
		execSql(db, "DROP TABLE IF EXISTS sub_comment");
		execSql(db, "DROP TRIGGER IF EXISTS answer_group_delete");
		execSql(db, "DROP TABLE IF EXISTS answer");
		
		createTables(db);

		// The columns carry defaults, so existing alarm rows get study_time 60 and alarm_ringtone
		// 1 without any update.
		if (oldVersion <= 8) {
			// 版本8， 睡眠时间设定和学习时间提醒设定
			execSql(db,
					"ALTER TABLE alarm_table ADD COLUMN study_rude INTEGER DEFAULT 0;");
			execSql(db,
					"ALTER TABLE alarm_table ADD COLUMN study_time INTEGER DEFAULT 60;");
			execSql(db,
					"ALTER TABLE alarm_table ADD COLUMN study_mode INTEGER DEFAULT 0;");
			execSql(db,
					"ALTER TABLE alarm_table ADD COLUMN alarm_ringtone INTEGER DEFAULT 1;");
		}

		// "silent" is kept when the system gives no default alarm URI; the result goes into the
		// alert column of the two alarm rows seeded below.
		String defaultAlert = "silent";

		Uri uri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (uri != null && uri.toString() != null) {
			defaultAlert = uri.toString();
		}

		// These inserts name study_rude through alarm_ringtone, which exist here because any
		// version 1 or below also passed the version 8 block above; that order must stay.
		if (oldVersion <= 1) {
			// from version 1 to version 2, add default alarm: "7:30" "8:30"
			execSql(
					db,
					"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (7, 30, 31, 0, 0, 1, '', '"
							+ defaultAlert + "',1,1,2,0,60,0,1);");
			execSql(
					db,
					"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (8, 30, 96, 0, 0, 1, '', '"
							+ defaultAlert + "',1,1,2,0,60,0,1);");
		}

		// Version 3 and below gain user_id on both record tables and three alarm_type 3 rows whose
		// alert is an empty string rather than defaultAlert.
		if (oldVersion <= 3) {
			// 增加用户id 增加时间提醒
			execSql(db, "ALTER TABLE study_record ADD COLUMN user_id INTEGER;");
			execSql(db, "ALTER TABLE sleep_record ADD COLUMN user_id INTEGER;");
			String eat = "INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES ";
			execSql(db, eat + "(8, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
			execSql(db, eat + "(14, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
			execSql(db, eat + "(19, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
		}

		// The same four to-do rows, checked '2', that onCreate inserts.
		if (oldVersion <= 4) {
			// 添加待办事项提示
			String todo = "INSERT INTO todo_list (content, checked) VALUES ";
			execSql(db, todo + "('提示：在上方添加任务', '2');");
			execSql(db, todo + "('提示：勾选左侧方框完成任务', '2');");
			execSql(db, todo + "('提示：点击右上角删除任务', '2');");
			execSql(db, todo + "('建议任务：用番茄工作法学习一次', '2');");
		}
		
		// Below 10, saved custom hints are moved into hint_custom and default hints of types 0, 1
		// and 2 are added; these statements bypass execSql, so an SQLException there propagates
		// out of onUpgrade.
		if (oldVersion < 10) {
			// 把之前自定义的提示语写入数据库
			insertCustomHints(db);
		}
		
		// Equality, not a range: only a file at exactly version 12 gains is_new here; a post or
		// post_local table created earlier in this pass already has it.
		if (oldVersion == 12) {
			execSql(db, "ALTER TABLE post ADD COLUMN is_new INTEGER;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN is_new INTEGER;");
		}
		
		// Below 14 also adds type 5 default hints. Example, oldVersion 9: types 0, 1 and 2 come
		// from the block above and 5 from here, the same four types onCreate seeds.
		if (oldVersion < 14) {
			execSql(db, "ALTER TABLE study_record ADD COLUMN study_state INTEGER;");
			
			insertDefaultHints(db, 5);
		}
		
		// Inclusive range 12 to 15.
		if (oldVersion >= 12 && oldVersion <= 15) {
			execSql(db, "ALTER TABLE post ADD COLUMN privileges TEXT;");
			execSql(db, "ALTER TABLE post ADD COLUMN is_locked INTEGER;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN privileges TEXT;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN is_locked TEXT;");
			execSql(db, "ALTER TABLE comment ADD COLUMN privileges TEXT;");
		}
		
		// Inclusive range 12 to 16; forum is not touched here even though it was rebuilt for these
		// versions.
		if (oldVersion >= 12 && oldVersion <= 16) {
			execSql(db, "ALTER TABLE post ADD COLUMN like_num INTEGER;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN like_num TEXT;");
			execSql(db, "ALTER TABLE answer_group ADD COLUMN thanked INTEGER;");
			execSql(db, "ALTER TABLE post ADD COLUMN forum_pic TEXT;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN forum_pic TEXT;");
		}
		
		// Inside the below-18 block, forum gets apps only at version 17, because at 16 or below it
		// was rebuilt with apps; favor gets status and version for 15, 16 and 17, both defaulting
		// to 1 for existing rows.
		if (oldVersion < 18) {
			if (oldVersion > 16) {
				execSql(db, "ALTER TABLE forum ADD COLUMN apps TEXT;");
			}
			
			if (oldVersion >= 15)
			{
				execSql(db, "ALTER TABLE favor ADD COLUMN status INTEGER DEFAULT 1;");
				execSql(db, "ALTER TABLE favor ADD COLUMN version INTEGER DEFAULT 1;");
			}
		}
		
		// Inclusive range 12 to 19.
		if (oldVersion >= 12 && oldVersion <= 19) {
			execSql(db, "ALTER TABLE post ADD COLUMN recommend_app TEXT;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN recommend_app TEXT;");
		}
		
		if (oldVersion <= 20) {
			// If splash_screen was created in this pass it already has router, and the error is
			// swallowed.
			execSql(db, "ALTER TABLE splash_screen ADD COLUMN router TEXT;");
		}
		
		if (oldVersion <= 21) {
			// The same holiday rows onCreate inserts, added for 21 and below.
			insertHolidays(db);
		}
		
		if (oldVersion <= 22) {
			// For 16 or below forum was rebuilt with ads, so this ALTER fails and is swallowed
			// while the post and post_local ones still run.
			execSql(db, "ALTER TABLE forum ADD COLUMN ads TEXT;");
			execSql(db, "ALTER TABLE post ADD COLUMN ads TEXT;");
			execSql(db, "ALTER TABLE post_local ADD COLUMN ads TEXT;");
		}
	}

	/**
	 * Runs only for a file with no version yet; tables are created first so every seed insert
	 * below has its target.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);

		// Same fallback and lookup as in onUpgrade.
		String defaultAlert = "silent";

		Uri uri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (uri != null && uri.toString() != null) {
			defaultAlert = uri.toString();
		}

		// 睡眠闹钟 晚上10:00 周日 周一 周二 周三 周四
		execSql(
				db,
				"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (22, 00, 79, 0, 0, 1, '', '"
						+ defaultAlert + "',1,1,1,0,60,0,1);");
		// 睡眠闹钟 晚上11:00 周五 周六
		execSql(
				db,
				"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (23, 00, 48, 0, 0, 1, '', '"
						+ defaultAlert + "',1,1,1,0,60,0,1);");
		// 起床闹钟 早 7：30
		execSql(
				db,
				"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (7, 30, 31, 0, 0, 1, '', '"
						+ defaultAlert + "',1,1,2,0,60,0,1);");
		// 起床闹钟 早 8：30
		execSql(
				db,
				"INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES (8, 30, 96, 0, 0, 1, '', '"
						+ defaultAlert + "',1,1,2,0,60,0,1);");

		// 吃饭闹钟 8：00 14：00 19：00
		String eat = "INSERT INTO alarm_table (hour, minute, daysofweek, alarm_time, enabled, vibrate, message, alert,snooze_enabled,sleep_mode,alarm_type,study_rude,study_time,study_mode,alarm_ringtone) VALUES ";
		// Rows with alarm_type 3 keep an empty alert, unlike the alarm_type 1 and 2 rows above.
		execSql(db, eat + "(8, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
		execSql(db, eat + "(14, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
		execSql(db, eat + "(19, 0, 127, 0, 0, 1, '', '',1,1,3,0,60,0,1);");
		
		// Seeds nineteen lesson_table reminders through insertLessonReminder.
		insertHolidays(db);
		
		String todo = "INSERT INTO todo_list (content, checked) VALUES ";
		execSql(db, todo + "('提示：在上方添加任务', '2');");
		execSql(db, todo + "('提示：勾选左侧方框完成任务', '2');");
		execSql(db, todo + "('提示：点击右上角删除任务', '2');");
		execSql(db, todo + "('建议任务：用番茄工作法学习一次', '2');");

		// Seeds default hints for types 0, 1, 2 and 5, the set the upgrade path also reaches.
		insertDefaultHints(db, 0);
		insertDefaultHints(db, 1);
		insertDefaultHints(db, 2);
		insertDefaultHints(db, 5);
	}

	/**
	 * A failing statement only prints a stack trace and the caller continues with the next one;
	 * this lets onUpgrade run ALTER TABLE on columns that may already exist. Only SQLException is
	 * caught.
	 */
	private void execSql(SQLiteDatabase db, String sql)
	{
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onCreate and for upgrades from 21 or below; each call is one independent insert.
	 */
	private void insertHolidays(SQLiteDatabase db)
	{
		insertLessonReminder(db, "元旦", "2016年01月01日", "08:00");
		insertLessonReminder(db, "春节", "2016年02月08日", "00:00");
		insertLessonReminder(db, "情人节", "2016年02月14日", "08:00");
		insertLessonReminder(db, "愚人节", "2016年04月01日", "08:00");
		insertLessonReminder(db, "清明节", "2016年04月04日", "08:00");
		insertLessonReminder(db, "劳动节", "2016年05月01日", "08:00");
		insertLessonReminder(db, "母亲节", "2016年05月08日", "08:00");
		insertLessonReminder(db, "儿童节", "2016年06月01日", "08:00");
		insertLessonReminder(db, "高考", "2016年06月07日", "09:00");
		insertLessonReminder(db, "端午节", "2016年06月09日", "08:00");
		insertLessonReminder(db, "父亲节", "2016年06月19日", "08:00");
		insertLessonReminder(db, "中考（参考）", "2016年06月20日", "09:00");
		insertLessonReminder(db, "七夕", "2016年08月09日", "08:00");
		insertLessonReminder(db, "教师节", "2016年09月10日", "08:00");
		insertLessonReminder(db, "中秋节", "2016年09月15日", "08:00");
		insertLessonReminder(db, "国庆节", "2016年10月01日", "08:00");
		insertLessonReminder(db, "光棍节", "2016年11月11日", "08:00");
		insertLessonReminder(db, "平安夜", "2016年12月24日", "08:00");
		insertLessonReminder(db, "圣诞夜", "2016年12月25日", "08:00");
	}
	
	/**
	 * Builds one lesson_table row with an empty place and repeat '0'; the values are formatted
	 * into the SQL text and any error is swallowed by execSql.
	 */
	private void insertLessonReminder(SQLiteDatabase db, String title, String date, String time)
	{
		String lesson = "INSERT INTO lesson_table (title,my_date,my_time,place,repeat) VALUES ";
		execSql(db, lesson + String.format("('%s','%s','%s','','0');", title, date, time));
	}
	
	/**
	 * The statements written out here all use IF NOT EXISTS, so on a populated database they leave
	 * existing tables, rows and columns untouched and only add what is missing, which is why both
	 * onCreate and onUpgrade can call this.
	 */
	private void createTables(SQLiteDatabase db)
	{
		execSql(db, "CREATE TABLE IF NOT EXISTS study_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "record_id INTEGER ," + "type INTEGER , "
				+ "begin_time INTEGER, " + "end_time INTEGER, "
				+ "finish_time INTEGER, " + "status INTEGER, " + "extra TEXT, "
				+ "send_status INTEGER, " + "hash TEXT, "
				+ "user_id INTEGER, "
				+ "study_state INTEGER);");
		
		// Keeps the newest 2000 rows by _id: the subquery sorts descending, skips 2000 rows, and
		// LIMIT -1 takes all the rest. Example: the insert that makes 2001 rows deletes the one
		// with the smallest _id.
		execSql(db,
				"CREATE TRIGGER IF NOT EXISTS study_record_limit AFTER INSERT ON study_record BEGIN DELETE FROM study_record WHERE _id IN (SELECT _id FROM study_record ORDER BY _id DESC LIMIT -1 OFFSET 2000); END;");

		// sleep record
		execSql(db, "CREATE TABLE IF NOT EXISTS sleep_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "record_id INTEGER, "
				+ "type INTEGER, "
				+ "begin_time INTEGER, "
				+ "end_time INTEGER, "
				+ "finish_time INTEGER, "
				+ "status INTEGER, "
				+ "extra TEXT, "
				+ "send_status INTEGER, "
				+ "hash TEXT, "
				+ "user_id INTEGER);");
		
		// Same 2000-row cap for sleep_record.
		execSql(db, "CREATE TRIGGER IF NOT EXISTS sleep_record_limit AFTER INSERT ON sleep_record BEGIN DELETE FROM sleep_record WHERE _id IN (SELECT _id FROM sleep_record ORDER BY _id DESC LIMIT -1 OFFSET 2000); END;");

		// alarm
		execSql(db, DbSchema.AlarmTable.createSql);

		// lesson alarm
		execSql(db, DbSchema.LessonTable.createSql);

		// data_article_table
		execSql(
				db,
				"CREATE TABLE IF NOT EXISTS data_article_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "article_id INTEGER UNIQUE, "
						+ "article_order INTEGER, "
						+ "article_name TEXT, "
						+ "article_desc TEXT, "
						+ "article_content TEXT, "
						+ "article_url TEXT, "
						+ "article_category_id INTEGER , "
						+ "article_update_time INTEGER, "
						+ "article_url_type TEXT, "
						+ "article_viewed INTEGER"
						+ ");");
		// article category
		execSql(
				db,
				"CREATE TABLE IF NOT EXISTS data_category_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "category_id INTEGER UNIQUE, "
						+ "category_name TEXT, "
						+ "category_desc TEXT, "
						+ "category_parent_id INTEGER, "
						+ "category_order INTEGER, "
						+ "category_hierarchy INTEGER, "
						+ "category_is_leaf INTEGER, "
						+ "category_update_time INTEGER, "
						+ "category_last_page INTEGER, "
						+ "category_expand INTEGER" + ");");
		
		// 触发器 ：删除分类名目同时删除所属分类名下的文章
		execSql(db, "CREATE TRIGGER IF NOT EXISTS category_delete BEFORE DELETE ON data_category_table FOR EACH ROW BEGIN DELETE FROM data_article_table WHERE article_category_id = old.category_id; END;");
		
		// 触发器：插入文章前先检查是否有对应id的文章分类
		execSql(db, "CREATE TRIGGER IF NOT EXISTS article_insert BEFORE INSERT ON data_article_table FOR EACH ROW BEGIN SELECT RAISE(ROLLBACK,'No this category_id in data_category_table') WHERE (SELECT category_id FROM data_category_table WHERE category_id = NEW.article_category_id) IS NULL;END;");
		
		// 收藏夹文章列表
		execSql(db, "CREATE TABLE IF NOT EXISTS favor_article_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"article_id INTEGER UNIQUE, " +
				"article_order INTEGER, " +
				"article_name TEXT, " +
	    		"article_desc TEXT, " +
	    		"article_content TEXT, " +
	    		"article_url TEXT, " +
	    		"article_category_id INTEGER, " +
	    		"article_update_time INTEGER, " +
	    		"article_url_type TEXT, " +
	    		"article_viewed INTEGER" +
	    		");");

		// 待办事项
		execSql(db, "CREATE TABLE IF NOT EXISTS todo_list ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "content TEXT, "
				+ "checked INTEGER " + ");");

		// 闪屏
		execSql(db, "CREATE TABLE IF NOT EXISTS splash_screen ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "url TEXT, "
				+ "begin_time INTEGER, " + "end_time INTEGER, "
				+ "add_time INTEGER , " + "splash_id INTEGER, " + "router TEXT" + ");");
		
		// Same pattern with a cap of 50 rows.
		execSql(db, "CREATE TRIGGER IF NOT EXISTS splash_screen_limit AFTER INSERT ON splash_screen BEGIN DELETE FROM splash_screen WHERE _id IN (SELECT _id FROM splash_screen ORDER BY _id DESC LIMIT -1 OFFSET 50); END;");

		// 缓存dashboard内容
		execSql(db, "CREATE TABLE IF NOT EXISTS item_dashboard ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "

				+ "item_id INTEGER, " 
				+ "item_type INTEGER, "
				+ "item_name TEXT, " + "item_icon TEXT, " + "item_url TEXT, "
				+ "item_margin INTEGER, " + "update_time INTEGER, "
				+ "reddot_show INTEGER, " + "item_order INTEGER" + ");");

		// Table created here; nothing in this helper writes to it.
		execSql(db, "CREATE TABLE IF NOT EXISTS share_template (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"share_content TEXT, " + "share_image TEXT, " + "qzone INTEGER, " + "renren INTEGER, "
				+ "weibo INTEGER, " + "share_type INTEGER);"); 
		
		// Separate from the favor table created at the end, which has its own columns.
		execSql(db, "CREATE TABLE IF NOT EXISTS favor_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"favor_title TEXT, " + "favor_type INTEGER, " + "article_id INTEGER, " + "url TEXT" + ");");

		// 自定义提示语
		execSql(db, "CREATE TABLE IF NOT EXISTS hint_custom ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "content TEXT, "
				+ "type INTEGER, " + "category INTEGER" + ");");

		// 监视应用表
		execSql(db, "CREATE TABLE IF NOT EXISTS monitor_app ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"app_package TEXT, " + "day_use_time INTEGER, "
				+ "day_use_frequency INTEGER, " + "app_date INTEGER" + ");");

		// task表, 要执行的任务
		execSql(db, "CREATE TABLE IF NOT EXISTS task ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "type TEXT, "
				+ "create_time INTEGER, " + "task_type INTEGER, "
				+ "user_id INTEGER, " + "content TEXT" + ");");

		// 论坛 forum
		execSql(db, "CREATE TABLE IF NOT EXISTS forum ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "forum_id INTEGER, " + "class_id INTEGER, "
				+ "class_name TEXT, " + "name TEXT, " + "intro TEXT, "
				+ "pic TEXT, " + "user_num INTEGER, " + "post_num INTEGER, "
				+ "top_post TEXT, " + "local_type INTEGER, "
				+ "is_recommend INTEGER, " + "post_title TEXT, " +
						"forum_admins TEXT, " +
						"apps TEXT, " +
						"ads TEXT" + ");");

		// 论坛post表
		execSql(db, "CREATE TABLE IF NOT EXISTS post ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "post_id INTEGER, "
				+ "forum_id INTEGER, " + "forum_name TEXT, " + "user TEXT, "
				+ "title TEXT, " + "content TEXT, " + "is_elite INTEGER, "
				+ "is_top INTEGER, " + "is_hot INTEGER, " + "pics TEXT, "
				+ "has_pic INTEGER, " + "floor_num TEXT, "
				+ "comment_num INTEGER, " + "local_type INTEGER, "
				+ "last_comment_time INTEGER, " + "add_time INTEGER, "
				+ "local_order INTEGER, " + "item_position INTEGER, "
				+ "item_offset INTEGER, " + "is_new INTEGER, "
				+ "privileges TEXT, " + "is_locked INTEGER, "
				+ "like_num INTEGER, " + "forum_pic TEXT, " +
						"recommend_app TEXT, " +
						"ads TEXT" +
						");");
		// 贴子缓存表
		execSql(db, "CREATE TABLE IF NOT EXISTS post_local ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "post_id INTEGER, " + "forum_id INTEGER, "
				+ "forum_name TEXT, " + "user TEXT, " + "title TEXT, "
				+ "content TEXT, " + "is_elite INTEGER, "
				+ "is_top INTEGER, " + "is_hot INTEGER, " + "pics TEXT, "
				+ "has_pic INTEGER, " + "floor_num TEXT, "
				+ "comment_num INTEGER, " + "local_type INTEGER, "
				+ "last_comment_time INTEGER, " + "add_time INTEGER, "
				+ "local_order INTEGER, " + "item_position INTEGER, "
				+ "item_offset INTEGER, " + "is_new INTEGER, "
				+ "privileges text, " + "is_locked INTEGER, "
				+ "like_num INTEGER, " + "forum_pic TEXT, " +
						"recommend_app TEXT, " +
						"ads TEXT" +
						");");

		// 论坛 comment
		execSql(db, "CREATE TABLE IF NOT EXISTS comment ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "comment_id INTEGER, " + "post_id INTEGER, " + "user TEXT, "
				+ "content TEXT, " + "pic TEXT, " + "floor INTEGER, "
				+ "sub_comments TEXT, " + "sub_comment_num INTEGER, "
				+ "add_time INTEGER, " + "is_host INTEGER, "
				+ "privileges TEXT" + ");");

		// 消息提示
		execSql(db, "CREATE TABLE IF NOT EXISTS message ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"message_id INTEGER, " + "type INTEGER, "
				+ "uid INTEGER, " + "data TEXT, " + "add_time INTEGER" + ");");

		// The post triggers below delete comments by post_id, and these indexes cover post and
		// comment id lookups.
		execSql(db, "CREATE INDEX IF NOT EXISTS index_post_id on post(post_id);");
		execSql(db, "CREATE INDEX IF NOT EXISTS index_comment_id on comment(comment_id);");
		// post and post_local share the comment table, so deleting a post from either one deletes
		// every comment with that post_id, even if the other table still holds the post.
		execSql(db, "CREATE TRIGGER IF NOT EXISTS post_delete BEFORE DELETE ON post FOR EACH ROW BEGIN DELETE FROM comment WHERE post_id = old.post_id; END;");
		execSql(db, "CREATE TRIGGER IF NOT EXISTS post_local_delete BEFORE DELETE ON post_local FOR EACH ROW BEGIN DELETE FROM comment WHERE post_id = old.post_id; END;");

		// 答疑 问题 问题表 question
		execSql(db, "CREATE TABLE IF NOT EXISTS question ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "question_id INTEGER, " + "grade_id INTEGER, "
				+ "course_id INTEGER, " + "user TEXT, " + "content TEXT, "
				+ "pic TEXT, " + "solved INTEGER, " + "answer_num INTEGER, "
				+ "discussion_num INTEGER, " + "last_discuss_time INTEGER, "
				+ "add_time INTEGER, " + "local_type INTEGER, "
				+ "cate_str TEXT" + ");");

		// Deleting a question removes its answer_group rows, matched on question_id.
		execSql(db, "CREATE TRIGGER IF NOT EXISTS question_delete BEFORE DELETE ON question FOR EACH ROW BEGIN DELETE FROM answer_group WHERE question_id = old.question_id; END;");

		// 答案组表 answer_group
		execSql(db, "CREATE TABLE IF NOT EXISTS answer_group ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "group_id INTEGER, " + "first_discussion TEXT, "
				+ "question_id INTEGER, " + "discussion_num INTEGER, "
				+ "adopted INTEGER, " + "thanked INTEGER, "
				+ "add_time INTEGER, " + "asked_adopt INTEGER" + ");");

		// Indexes question_id, the column the question_delete trigger deletes by.
		execSql(db, "CREATE INDEX IF NOT EXISTS index_answer_group on answer_group(question_id);");


		// status and version are already present here, so a database that gains favor in this pass
		// does not need the ALTERs in onUpgrade, and they fail silently.
		execSql(db, "CREATE TABLE IF NOT EXISTS favor ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, " + "create_time INTEGER, "
				+ "subject TEXT, " + "subject_id TEXT, " + "uid INTEGER, "
				+ "status INTEGER, " + "version INTEGER" + ");");
	}
	
	/**
	 * Each non-null preference string becomes one category 1 row: the study text as type 2, sleep
	 * as type 0, get-up as type 1. The text is bound through the ? parameter, while type is
	 * formatted into the statement.
	 */
	private void insertCustomHints(SQLiteDatabase db) {
		String customStudy = HintUtils.getPreferenceString(context, "text_custom_study");
		if (customStudy != null) {
			db.execSQL(String.format(
					"INSERT INTO hint_custom (content, type, category) VALUES (?,'%d','1');",
					2), new Object[] { customStudy });
		}

		String customSleep = HintUtils.getPreferenceString(context, "text_custom_sleep");
		if (customSleep != null) {
			db.execSQL(String.format(
					"INSERT INTO hint_custom (content, type, category) VALUES (?,'%d','1');",
					0), new Object[] { customSleep });
		}

		String customGetup = HintUtils.getPreferenceString(context, "text_custom_getup");
		if (customGetup != null) {
			db.execSQL(String.format(
					"INSERT INTO hint_custom (content, type, category) VALUES (?,'%d','1');",
					1), new Object[] { customGetup });
		}

		// 添加默认提示语
		insertDefaultHints(db, 0);
		// Default hints for the three types just migrated; onCreate adds the same rows.
		insertDefaultHints(db, 1);
		insertDefaultHints(db, 2);
	}

	/**
	 * Inserts three category 0 placeholder rows for one type; it calls db.execSQL directly, so an
	 * SQLException reaches onCreate or onUpgrade instead of being swallowed.
	 */
	private void insertDefaultHints(SQLiteDatabase db, int type) {
		db.execSQL(String.format(
				"INSERT INTO hint_custom (content, type, category) VALUES ('%s','%d','0');",
				"点击这里编辑输入提示语", type));
		db.execSQL(String.format(
				"INSERT INTO hint_custom (content, type, category) VALUES ('%s','%d','0');",
				"点击右上角 + 添加一条提示语", type));
		db.execSQL(String.format(
				"INSERT INTO hint_custom (content, type, category) VALUES ('%s','%d','0');",
				"长按删除提示语", type));
	}
}
