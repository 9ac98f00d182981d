/*
 * Holds table schema constants as nested static classes: ordered column-name arrays for several
 * tables, plus CREATE statements for lesson_table and alarm_table. Callers build SELECT lists from
 * these arrays, so the position of a name in an array is the cursor index under which that column
 * is read back. StudyRecordDao, for instance, joins StudyRecordColumns into its query. In both
 * tables that have a CREATE statement, the column array lists the same columns in the same order
 * as the statement.
 */
package com.valbelix.xueba.database;

public class DbSchema {
	public static class MessageColumns {
		public static final String[] columns = {
			"_id",
			"type",
			"create_time",
			"subject",
			"subject_id",
			"uid",
			"status",
			"version"
		};
	}
	
	public static class DiscussionColumns {
		public static final String[] columns = {
			"group_id",
			"first_discussion",
			"question_id",
			"discussion_num",
			"adopted",
			"thanked",
			"add_time",
			"asked_adopt"
		};
	}
	
	public static class QuestionColumns {
		public static final String[] columns = {
			"question_id",
			"grade_id",
			"course_id",
			"user",
			"content",
			"pic",
			"solved",
			"answer_num",
			"discussion_num",
			"last_discuss_time",
			"add_time",
			"local_type",
			"cate_str"
		};
	}
	
	public static class PostColumns {
		public static final String[] columns = {
			"post_id",
			"forum_id",
			"forum_name",
			"user",
			"title",
			"content",
			"is_elite",
			"is_top",
			"is_hot",
			"pics",
			"has_pic",
			"floor_num",
			"comment_num",
			"local_type",
			"last_comment_time",
			"add_time",
			"local_order",
			"item_position",
			"item_offset",
			"is_new",
			"privileges",
			"is_locked",
			"like_num",
			"forum_pic"
		};
	}
	
	public static class ForumColumns {
		public static final String[] columns = {
			"forum_id",
			"class_id",
			"class_name",
			"name",
			"intro",
			"pic",
			"user_num",
			"post_num",
			"local_type",
			"is_recommend",
			"post_title",
			"forum_admins"
		};
	}
	
	public static class LessonTable {
		/**
		 * IF NOT EXISTS makes running this statement against a database that already has the table
		 * a no-op, so it can run on every open.
		 */
		public static final String createSql = "CREATE TABLE IF NOT EXISTS " + "lesson_table" + " ( "
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title" + " TEXT,"
				+ "my_date" + " TEXT,"
				+ "my_time" + " TEXT,"
				+ "place" + " TEXT,"
				+ "repeat" + " INTEGER)"
				;
		/**
		 * Same six names in the same order as createSql, so cursor index 0 is _id and index 5 is
		 * repeat.
		 */
		public static final String[] columns = {
			"_id",
			"title",
			"my_date",
			"my_time",
			"place",
			"repeat"
		};
		
	}
	
	/**
	 * Joined with commas into the SELECT list of StudyRecordDao.getRemindersByPackage, so
	 * StudyRecord(cursor) there sees these ten columns in this order.
	 */
	public static class StudyRecordColumns {
		public static final String[] columns = {
			"_id",
			"type",
			"begin_time",
			"end_time",
			"finish_time",
			"status",
			"send_status",
			"hash",
			"user_id",
			"study_state"
		};
	}
	
	public static class AlarmTable {

        /**
         * AUTOINCREMENT on _id keeps rowids of deleted alarms from being reused for new rows.
         */
        public static final String createSql =                                  "CREATE TABLE IF NOT EXISTS " + "alarm_table" + " ( "
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "hour" + " INTEGER,"
            + "minute" + " INTEGER,"
            + "daysofweek" + " INTEGER,"
            + "alarm_time" + " INTEGER,"
            + "enabled" + " INTEGER,"
            + "vibrate" + " INTEGER,"
            + "message" + " TEXT,"
            + "alert" + " TEXT,"
            + "mode_notif" + " INTEGER,"
            + "delay_time" + " INTEGER,"
            + "snooze_enabled" + " INTEGER,"
            + "sleep_mode" + " INTEGER,"
            + "alarm_type" + " INTEGER, "
            + "study_rude" + " INTEGER, "
            + "study_time" + " INTEGER,"
            + "study_mode" + " INTEGER,"
            + "alarm_ringtone" + " INTEGER)"// 铃声编号
            ;
		/**
		 * Eighteen names matching createSql one to one in order, from _id at index 0 to
		 * alarm_ringtone at index 17.
		 */
		public final static String[] columns = {
				"_id",
				"hour",
				"minute",
				"daysofweek",
				"alarm_time",
				"enabled",
				"vibrate",
				"message",
				"alert",
				"mode_notif",
				"delay_time",
				"snooze_enabled",
				"sleep_mode",
				"alarm_type",
				"study_rude",
				"study_time",
				"study_mode",
				"alarm_ringtone"
		};
	}
}
