/*
 * Stores Lesson objects in lesson_table through one shared DatabaseAccess, using each lesson's
 * lessonId as the _id key for delete and update. Reads build a Lesson from each cursor row. They
 * return an empty list or null when nothing matches or the query fails, and close the cursor in
 * finally.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.Lesson;

import java.util.ArrayList;
import java.util.List;

public class SqliteLessonDao implements LessonDao {
    /**
     * Created lazily with double-checked locking in getInstance; volatile so other threads see a
     * fully built instance. The first context passed is the one used.
     */
    private static volatile LessonDao mInstance;

    private DatabaseAccess database;

    private SqliteLessonDao(Context context) {
        this.database = DaoProvider.getDatabaseAccess(context);
    }

    public static LessonDao getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SqliteLessonDao.class) {
                if (mInstance == null) {
                    mInstance = new SqliteLessonDao(context);
                }
            }
        }

        return mInstance;
    }

    @Override
    public long insertLesson(Lesson lesson) {
        // Returns whatever DatabaseAccess.insert gives back, which the interface documents as the
        // new lesson's id.
        return database.insert("lesson_table", lesson.toContentValues());
    }

    @Override
    public void deleteLesson(Lesson lesson) {
        // Rows are matched by lessonId, so the lesson must carry the id returned by insertLesson.
        database.delete("lesson_table", "_id = ?", new String[]{String.valueOf(lesson.lessonId)});
    }

    @Override
    public void updateLesson(Lesson lesson) {
        database.update("lesson_table", lesson.toContentValues(), "_id = ?", new String[]{String.valueOf(lesson.lessonId)});
    }

    @Override
    public List<Lesson> getAllLessons() {
        List<Lesson> result = new ArrayList<Lesson>();
        Cursor cursor = null;
        try {
            cursor = database.query("SELECT " + TextUtils.join(",",
                    DbSchema.LessonTable.columns) + " FROM lesson_table ORDER BY _id ASC", new String[]{});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(new Lesson(cursor));
                }
            }
        } catch (Exception e) {
            return result;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return result;
    }

    @Override
    public Lesson getLesson(long id) {
        Lesson lesson = null;
        Cursor cursor = null;
        try {
            cursor = database.query("SELECT " + TextUtils.join(",",
                    DbSchema.LessonTable.columns) + " FROM lesson_table WHERE _id = ? ", new String[]{String.valueOf(id)});
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                lesson = new Lesson(cursor);
            }
        } catch (Exception e) {
            // A failed query yields null, the same as a missing lesson.
            return null;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return lesson;
    }
}
