/*
 * Caches questions in the question table by local_type, and answer groups in answer_group by
 * question_id. Readers turn each row into a Question or QaGroup and return an empty list or null
 * on no match or error, closing the cursor in finally. Each save method runs in its own
 * transaction and may first clear that type's or that question's rows. So all=true replaces the
 * stored set, while all=false merges into it.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.entity.circle.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题相关数据库操作
 */
public class SqliteQuestionDao implements QuestionDao {
    /**
     * Lazily created singleton, locked on QuestionDao.class while it is built; the first context
     * passed is the one used.
     */
    private static SqliteQuestionDao instance;

    private DatabaseAccess database;

    private SqliteQuestionDao(Context context) {
        this.database = DaoProvider.getDatabaseAccess(context);
    }

    public static QuestionDao getInstance(Context context) {
        if (instance == null) {
            synchronized (QuestionDao.class) {
                if (instance == null) {
                    instance = new SqliteQuestionDao(context);
                }
            }
        }

        return instance;
    }

    @Override
    public List<Question> getQuestions(int type) {
        List<Question> result = new ArrayList<Question>();

        Cursor cursor = null;
        try {
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.QuestionColumns.columns) + " FROM question WHERE local_type = ?",
                    new String[]{String.valueOf(type)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(new Question(cursor));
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
    public Question getQuestion(int localType, long questionId) {
        Question question = null;
        Cursor cursor = null;
        try {
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.QuestionColumns.columns)
                            + " FROM question WHERE local_type = ? AND question_id = ? ",
                    new String[]{String.valueOf(localType), String.valueOf(questionId)});
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToNext()) {
                question = new Question(cursor);
            }
        } catch (Exception e) {
            return null;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return question;
    }

    @Override
    public void saveQuestions(List<Question> questions, int localType, boolean all) {
        try {
            database.beginTransaction();
            if (all) {
                // Clears every question of this type first; the type is an int formatted straight
                // into the SQL.
                database.execSql(String.format("DELETE FROM question WHERE local_type = %s;", String.valueOf(localType)));
            }
            Cursor cursor = null;
            for (Question question : questions) {
                // Each question has its own try, so a failing row is skipped while the rest are
                // still saved and committed.
                try {
                    // The existence check matches both question_id and local_type, but the update
                    // below matches question_id alone, so it rewrites that question's rows in
                    // every local_type.
                    cursor = database.query("SELECT _id FROM question WHERE question_id = ? AND local_type = ?", new String[]{String.valueOf(question.questionId), String.valueOf(localType)});
                    if (cursor != null && cursor.getCount() > 0) {
                        database.update("question", question.toContentValues(), "question_id = ?", new String[]{String.valueOf(question.questionId)});
                    } else {
                        database.insert("question", question.toContentValues());
                    }
                } catch (Exception e) {

                } finally {
                    // Closed on every iteration, so at most one cursor is open at a time.
                    ToastHelper.closeCursor(cursor);
                }
            }

            // Reached even when some questions failed in the loop, since those errors were already
            // caught.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<QaGroup> getGroups(long questionId) {
        List<QaGroup> result = new ArrayList<QaGroup>();

        Cursor cursor = null;
        try {
            // All groups stored for the question, in no set order because the query has no ORDER
            // BY.
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.DiscussionColumns.columns) + " FROM answer_group WHERE question_id = ?",
                    new String[]{String.valueOf(questionId)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(new QaGroup(cursor));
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
    public void saveGroups(List<QaGroup> qaGroups, long questionId, boolean all) {
        try {
            database.beginTransaction();
            if (all) {
                // With all=true the question's old groups are removed first, so the list replaces
                // them.
                database.execSql(String.format("DELETE FROM answer_group WHERE question_id = %s;", String.valueOf(questionId)));
            }
            for (QaGroup qaGroup : qaGroups) {
                // Plain inserts with no existence check, so with all=false a group saved twice is
                // stored twice unless the table itself rejects it.
                database.insert("answer_group", qaGroup.toContentValues());
            }
            // Any insert failure skips this line, so endTransaction rolls back the delete and
            // every insert; the error is swallowed and the caller is not told.
            database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            database.endTransaction();
        }
    }
}
