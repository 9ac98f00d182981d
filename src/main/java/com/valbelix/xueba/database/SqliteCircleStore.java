/*
 * Caches forums, posts, comments and messages in SQLite through the shared DatabaseAccess, using
 * the forum, post, comment, message and post_local tables. Read methods build SQL, turn each
 * cursor row into an entity, and return an empty list or null when nothing matches or anything
 * throws. Save methods wrap their work in beginTransaction, setTransactionSuccessful and
 * endTransaction so that a batch commits or rolls back together. With isAll they first clear, or
 * for comments prune, the rows in the same scope. Forum and post_local rows are scoped by
 * local_type, post rows by forum_id, and comment rows by post_id.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.circle.ClassInfo;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqliteCircleStore implements CircleDao {


    private DatabaseAccess database;
    /**
     * One store per process, published through this volatile field by the double-checked locking
     * in getInstance.
     */
    private static volatile CircleDao instance = null;

    private SqliteCircleStore(Context context) {
        database = DaoProvider.getDatabaseAccess(context);
    }

    /**
     * Only the first caller's context is used to reach the database; later calls get the existing
     * store whatever context they pass.
     */
    public static CircleDao getInstance(Context context) {
        if (instance == null) {
            synchronized (SqliteCircleStore.class) {
                if (instance == null) {
                    instance = new SqliteCircleStore(context);
                }
            }
        }
        return instance;
    }

    @Override
    public List getCategories(int localType) {
        // Raw list whose elements are ClassInfo objects built from each grouped row.
        List list = new ArrayList();

        Cursor cursor = null;
        try {
            // GROUP BY class_id yields one row per class, and class_name comes from one of that
            // class's forum rows. Classes come back in the order their forum rows were stored. Any
            // query error leaves the list empty.
            cursor = database.query("SELECT class_id, class_name FROM forum WHERE local_type = ? GROUP BY class_id ORDER BY _id ASC",
                    new String[]{String.valueOf(localType)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ClassInfo classInfo = new ClassInfo(cursor);
                    list.add(classInfo);
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every exit path, including after a failed read, so the cursor is handed back
            // even when no rows were added.
            ToastHelper.closeCursor(cursor);
        }

        return list;
    }

    @Override
    public List getForums(int localType, int classId) {
        List list = new ArrayList();

        Cursor cursor = null;
        try {
            boolean isMine;
            String columns = TextUtils.join(", ", DbSchema.ForumColumns.columns);

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ").append(columns).append(" FROM forum ")
                    .append("WHERE local_type = ? AND class_id = ?");
            cursor = database.query(builder.toString(),
                    new String[]{String.valueOf(localType), String.valueOf(classId)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Forum forum = new Forum(cursor);
                    // Runs one extra query per forum row. isMine checks only local_type 1,
                    // whatever localType was requested: with localType 0, forum 42 is marked mine
                    // if a row with local_type 1 and forum_id 42 also exists.
                    isMine = isJoined(1, forum.forumId);
                    forum.isMine = isMine;
                    list.add(forum);
                }
                // Sorts by Forum's natural ordering, and only when at least one row was read.
                Collections.sort(list);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return list;
    }

    @Override
    public List queryForums(int localType, String orderBy) {
        List list = new ArrayList();

        Cursor cursor = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.ForumColumns.columns);

            StringBuilder builder = new StringBuilder();
            // orderBy is appended verbatim after ORDER BY and must be a valid ordering clause such as
            // a column name. An empty or invalid value makes the query fail and returns an empty
            // list.
            builder.append("SELECT ").append(columns).append(" FROM forum ")
                    .append("WHERE local_type = ?")
                    .append(" order by ").append(orderBy);
            cursor = database.query(builder.toString(),
                    new String[]{String.valueOf(localType)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Forum forum = new Forum(cursor);
                    list.add(forum);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return list;
    }

    @Override
    public Forum getForum(int forumId) {
        Cursor cursor = null;
        Forum forum = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.ForumColumns.columns);

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ").append(columns).append(" FROM forum ")
                    .append("WHERE forum_id = ?");
            // There is no local_type filter here, so if the forum is stored under several local
            // types, the first row the query returns is used.
            cursor = database.query(builder.toString(), new String[]{String.valueOf(forumId)});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                forum = new Forum(cursor);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return forum;
    }

    @Override
    public void saveForums(List list, int localType, boolean isAll) {
        try {
            database.beginTransaction();
            // isAll replaces every forum of this local type. localType is used only for this
            // delete; each inserted row takes its columns from toContentValues.
            if (isAll) {
                StringBuilder builder = new StringBuilder();
                builder.append("DELETE FROM forum ")
                        .append("WHERE local_type = %d;");
                // %d takes the int directly, so localType 2 gives DELETE FROM forum WHERE
                // local_type = 2;. execSql swallows its own errors, so a failed delete still lets
                // the inserts run and commit.
                database.execSql(String.format(builder.toString(), localType));
            }
            for (Object forum : list) {
                // This inserts without checking for an existing forum_id, so without isAll a
                // repeated forum gets a second row. saveForum upserts instead.
                database.insert("forum", ((Forum) forum).toContentValues());
            }
            // insert swallows its failures and returns -1, so a bad row neither stops the loop nor
            // blocks the commit. Only an exception thrown in this method, such as a failed cast of
            // a non-Forum element, skips this call so that endTransaction rolls the batch back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void saveForum(int localType, Forum forum) {
        // Upserts keyed on the pair (localType, forumId) via isJoined. This runs outside any
        // transaction, so the check and the write are two separate statements.
        boolean exist = isJoined(localType, forum.forumId);
        if (exist) {
            // update does not catch exceptions, so a failed update reaches the caller.
            database.update("forum", forum.toContentValues(),
                    "local_type = ? AND forum_id = ?",
                    new String[]{
                            String.valueOf(localType),
                            String.valueOf(forum.forumId)});
        } else {
            // The inserted row's local_type comes from the forum's own toContentValues, not from
            // the localType argument.
            database.insert("forum", forum.toContentValues());
        }
    }

    @Override
    public void updateLocalType(int localType, int forumId) {
        // Deletes the row for this pair instead of changing a column; rows of the same forum under
        // other local types stay. Errors from delete reach the caller.
        database.delete("forum", "local_type = ? AND forum_id = ?",
                new String[]{
                        String.valueOf(localType),
                        String.valueOf(forumId)});
    }

    @Override
    public boolean isJoined(int localType, int forumId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT _id")
                    .append(" FROM forum")
                    .append(" WHERE local_type = ? AND forum_id = ?");
            cursor = database.query(builder.toString(), new String[]{String.valueOf(localType), String.valueOf(forumId)});
            // Any returned row means joined; a null cursor or a swallowed query error reads as
            // false.
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return result;
    }

    @Override
    public List getPosts(int forumId) {
        List list = new ArrayList();

        Cursor cursor = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.PostColumns.columns);

            StringBuilder builder = new StringBuilder();
            // Lists only rows whose is_top equals '0', with the newest last_comment_time first.
            builder.append("SELECT ").append(columns).append(" FROM post ")
                    .append("WHERE forum_id = ?")
                    .append(" AND is_top = '0' ")
                    .append("ORDER BY last_comment_time DESC");
            cursor = database.query(builder.toString(), new String[]{String.valueOf(forumId)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Post post = new Post(cursor);
                    list.add(post);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return list;
    }

    @Override
    public Post getPost(long postId) {
        Post post = null;

        Cursor cursor = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.PostColumns.columns);

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ").append(columns).append(" FROM post ")
                    .append("WHERE post_id = ?");
            // Reads the post table only; copies kept in post_local are found through
            // getPostByType.
            cursor = database.query(builder.toString(), new String[]{String.valueOf(postId)});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                post = new Post(cursor);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return post;
    }

    @Override
    public void savePosts(List list, int forumId, boolean isAll) {
        try {
            database.beginTransaction();
            // isAll removes every stored post of this forum before the upserts run, so posts
            // missing from list are gone afterwards.
            if (isAll) {
                StringBuilder builder = new StringBuilder();
                builder.append("DELETE FROM post ")
                        .append("WHERE forum_id = %d;");
                database.execSql(String.format(builder.toString(), forumId));
            }

            Cursor cursor = null;
            for (Object post : list) {
                // Each post has its own try, so a failing lookup or update skips only that post
                // and the rest of the batch still commits.
                try {
                    StringBuilder builder = new StringBuilder();
                    builder.append("SELECT _id")
                            .append(", item_position, item_offset")
                            .append(" FROM post ")
                            .append("WHERE post_id = ?");
                    cursor = database.query(builder.toString(), new String[]{String.valueOf(((Post) post).postId)});
                    if (cursor != null && cursor.getCount() > 0) {
                        // Copies the stored item_position and item_offset into the incoming Post,
                        // so the update keeps the saved values rather than the ones the new data
                        // carries.
                        if (cursor.moveToFirst()) {
                            ((Post) post).itemPosition = cursor.getInt(1);
                            ((Post) post).itemOffset = cursor.getInt(2);
                        }

                        // Matches on post_id alone, across all forums.
                        database.update("post", ((Post) post).toContentValues(), "post_id = ?",
                                new String[]{String.valueOf(((Post) post).postId)});
                    } else {
                        database.insert("post", ((Post) post).toContentValues());
                    }
                } catch (Exception e) {
                } finally {
                    // The cursor variable is shared across iterations and is closed here after
                    // each one, before the next query reassigns it.
                    ToastHelper.closeCursor(cursor);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List getComments(long postId, String orderBy) {
        List list = new ArrayList();

        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            // orderBy is spliced in verbatim after ORDER BY, as in queryForums.
            builder.append("SELECT comment_id, post_id, user, content, pic, floor, sub_comments, sub_comment_num, add_time, is_host, privileges FROM comment ")
                    .append("WHERE post_id = ? ")
                    .append("ORDER BY ").append(orderBy);
            cursor = database.query(builder.toString(),
                    new String[]{String.valueOf(postId)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Comment comment = new Comment(cursor);
                    list.add(comment);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return list;
    }

    @Override
    public Comment getComment(long commentId) {
        Comment comment = null;

        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT comment_id, post_id, user, content, pic, floor, sub_comments, sub_comment_num, add_time, is_host, privileges FROM comment ")
                    .append("WHERE comment_id = ?");
            cursor = database.query(builder.toString(),
                    new String[]{String.valueOf(commentId)});
            // Looks up by comment_id alone, so the comment is found whatever post it belongs to.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                comment = new Comment(cursor);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return comment;
    }

    @Override
    public void saveComments(List list, long postId, boolean isAll) {
        try {
            database.beginTransaction();

            // builder collects the ids of every comment in list as a comma-separated string for
            // the prune step below.
            boolean isFirst = true;
            StringBuilder builder = new StringBuilder();
            for (Object comment : list) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(",");
                }
                // The id is appended before the upsert runs, so a comment whose upsert fails is
                // still kept out of the prune.
                builder.append(String.valueOf(((Comment) comment).commentId));
                Cursor cursor = null;
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("SELECT _id FROM comment ")
                            .append("WHERE comment_id = ?");
                    cursor = database.query(stringBuilder.toString(), new String[]{String.valueOf(((Comment) comment).commentId)});
                    if (cursor != null && cursor.getCount() > 0) {
                        database.update("comment", ((Comment) comment).toContentValues(), "comment_id = ?",
                                new String[]{String.valueOf(((Comment) comment).commentId)});
                    } else {
                        database.insert("comment", ((Comment) comment).toContentValues());
                    }
                } catch (Exception e) {
                } finally {
                    ToastHelper.closeCursor(cursor);
                }
            }

            // isAll prunes rather than clears. For postId 12 and comments 5 and 7, the statement
            // is DELETE FROM comment WHERE post_id = 12 AND comment_id NOT IN ( 5,7 );, which
            // removes only stored comments absent from list.
            if (isAll) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("DELETE FROM comment ")
                        .append("WHERE post_id = %d AND ")
                        .append("comment_id NOT IN ( ").append("%s").append(" );");
                // SQLite accepts an empty list here, so an empty list with isAll removes every
                // comment of the post. execSql swallows errors, so a failed prune still commits
                // the upserts.
                database.execSql(String.format(stringBuilder.toString(), postId, builder.toString()));
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List queryMessages(String uid, String types) {
        List list = new ArrayList();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            // types is spliced into the IN list verbatim and must be comma-separated values; for
            // example, "1,3" gives type IN ( 1,3 ). Only uid is bound.
            builder.append("SELECT message_id")
                    .append(", type")
                    .append(", uid")
                    .append(", data")
                    .append(", add_time")
                    .append(" FROM message ")
                    .append("WHERE uid = ? ").append("AND ")
                    .append("type IN ( ").append(types).append(" )");
            cursor = database.query(builder.toString(), new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Rows for which fromCursor returns null are skipped rather than added.
                    Message2 message = Message2.fromCursor(cursor);
                    if (message != null) {
                        list.add(message);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return list;
    }

    @Override
    public void saveMessages(List list, String uid, String types, boolean isAll) {
        try {
            database.beginTransaction();
            // isAll deletes this user's messages of the listed types, with types spliced in the
            // same way as in queryMessages.
            if (isAll) {
                database.delete("message", "uid = ? AND "
                                + "type IN (" + types + ")",
                        new String[]{uid});
            }
            // Plain inserts with no existence check, so without isAll a message saved twice is
            // stored twice.
            for (Object message : list) {
                database.insert("message", ((Message2) message).toContentValues());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void saveLocalPosts(List list, int localType, boolean isAll) {
        try {
            database.beginTransaction();
            // isAll clears post_local for the localType argument.
            if (isAll) {
                StringBuilder builder = new StringBuilder();
                builder.append("DELETE FROM post_local")
                        .append(" WHERE local_type")
                        .append(" = %d;");
                database.execSql(String.format(builder.toString(), localType));
            }
            for (Object post : list) {
                Cursor cursor = null;
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("SELECT _id, item_position, item_offset FROM post_local")
                            .append(" WHERE local_type = ? AND post_id = ?");
                    // The lookup uses each post's own localType field, not the argument. When they
                    // differ, the clear above and the upsert touch different local types.
                    cursor = database.query(stringBuilder.toString(), new String[]{
                            String.valueOf(((Post) post).localType),
                            String.valueOf(((Post) post).postId)
                    });
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // The matched row's _id keys the update. Its stored item_position and
                        // item_offset replace the incoming ones before saving, as in savePosts.
                        long id = cursor.getLong(0);
                        ((Post) post).itemPosition = cursor.getInt(1);
                        ((Post) post).itemOffset = cursor.getInt(2);
                        database.update("post_local", ((Post) post).toContentValues(), "_id = ?",
                                new String[]{String.valueOf(id)});
                    } else {
                        database.insert("post_local", ((Post) post).toContentValues());
                    }
                } catch (Exception e) {
                } finally {
                    ToastHelper.closeCursor(cursor);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List queryPosts(int localType, String orderBy) {
        List posts = new ArrayList();
        Cursor cursor = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.PostColumns.columns);

            StringBuilder builder = new StringBuilder();
            // Reads post_local for one local type, with orderBy inserted verbatim after ORDER BY.
            builder.append("SELECT ").append(columns).append(" FROM post_local")
                    .append(" WHERE local_type = ?")
                    .append(" ORDER BY ").append(orderBy);
            cursor = database.query(builder.toString(), new String[]{String.valueOf(localType)});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Post post = new Post(cursor);
                    posts.add(post);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return posts;
    }

    @Override
    public Post getPostByType(long postId, int localType) {
        Post post = null;

        Cursor cursor = null;
        try {
            String columns = TextUtils.join(", ", DbSchema.PostColumns.columns);

            StringBuilder builder = new StringBuilder();
            // Matches both post_id and local_type, returning the copy stored under that local
            // type, or null when none exists or the query fails.
            builder.append("SELECT ").append(columns).append(" FROM post_local")
                    .append(" WHERE post_id = ? ");
            builder.append("AND local_type = ?");
            cursor = database.query(builder.toString(),
                    new String[]{String.valueOf(postId), String.valueOf(localType)});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                post = new Post(cursor);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return post;
    }

    @Override
    public void deleteByType(int localType) {
        // Removes every post_local row of this local type; errors from delete reach the caller.
        database.delete("post_local", "local_type = ?", new String[]{String.valueOf(localType)});
    }
}
