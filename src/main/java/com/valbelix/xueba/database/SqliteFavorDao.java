/*
 * Keeps the local favor table in step with a server. User actions mark rows as pending,
 * getUnsynced hands out the pending rows, markSynced applies the server's confirmation, and save
 * merges in the server's list. A status column records the pending work. A version column, bumped
 * by addFavor and removeFavor, lets markSynced ignore confirmations of an older edit. Reads
 * swallow exceptions and return an empty list, null or false, closing each cursor in finally. The
 * batch writers run in one transaction and report failure as false.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.favor.Favor;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏数据库操作
 * status: 0 已同步，1 本地新增，2 本地删除
 */
public class SqliteFavorDao implements ListingStore<Favor> {
    /**
     * Single shared instance, created lazily by getInstance with double-checked locking; volatile
     * so another thread never sees it half-built.
     */
    private static volatile ListingStore instance;

    private DatabaseAccess database;

    private SqliteFavorDao(Context context) {
        this.database = DaoProvider.getDatabaseAccess(context);
    }

    /**
     * Only the first call's context is used; later calls get the same object whatever context they
     * pass.
     */
    public static ListingStore<Favor> getInstance(Context context) {
        if (instance == null) {
            synchronized (SqliteLessonDao.class) {
                if (instance == null) {
                    instance = new SqliteFavorDao(context);
                }
            }
        }
        return instance;
    }


    @Override
    public List<Favor> getFavors(long uid, int[] types) {
        List<Favor> result = new ArrayList<Favor>();

        Cursor cursor = null;
        try {
            // Builds the IN list from the int types, e.g. {1, 3} gives "1, 3"; these ints are
            // inlined into the SQL while uid and the status bound are passed as arguments.
            String typesString = "";
            boolean first = true;
            for (int type : types) {
                if (first) {
                    first = false;
                } else {
                    typesString += ", ";
                }
                typesString += type;
            }
            // status < 2 leaves out rows removed locally but not yet confirmed, so a removal shows
            // at once; newest create_time first.
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.MessageColumns.columns)
                            + " FROM favor WHERE uid = ? AND type in ( " + typesString + " ) AND status < ? ORDER BY create_time DESC",
                    new String[]{String.valueOf(uid), String.valueOf(2)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Rows for which Favor.fromCursor returns null are skipped.
                    Favor favor = Favor.fromCursor(cursor);
                    if (null != favor) {
                        result.add(favor);
                    }
                }
            }
        } catch (Exception e) {
            // A failed query returns whatever rows were read so far instead of throwing.
            return result;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return result;
    }

    @Override
    public List<Favor> getUnsynced(long uid) {
        List<Favor> result = new ArrayList<Favor>();

        Cursor cursor = null;
        try {
            // status > 0 picks rows still pending (1 or 2), oldest _id first and at most 10 per
            // call, so a caller draining the queue must call again until the list is empty.
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.MessageColumns.columns)
                    + " FROM favor WHERE uid = ? AND status > ? ORDER BY _id ASC LIMIT 10", new String[]{String.valueOf(uid), String.valueOf(0)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Favor msg = Favor.fromCursor(cursor);
                    if (null != msg) {
                        result.add(msg);
                    }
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
    public boolean markSynced(List<Favor> items) {
        try {
            // One transaction for the whole batch; an exception skips setTransactionSuccessful, so
            // endTransaction in finally rolls back every change and false is returned.
            database.beginTransaction();
            for (Favor favor : items) {
                // Skips an item whose row is gone or whose local version is newer, e.g. local
                // version 4 against an item carrying 3: the row changed after the item was sent,
                // so it stays pending.
                Favor existFavor = findFavor(favor.uid, favor.type, favor.subjectId);
                if (existFavor == null || existFavor.version > favor.version) {
                    continue;
                }
                // Branches on the status carried by the passed item, not the stored one: a
                // confirmed add is rewritten from the item's values with status 0, and a confirmed
                // removal deletes the row for good.
                if (favor.status == 1) {
                    favor.status = 0;
                    database.update("favor", favor.toContentValues(), "uid = ? AND type = ? AND subject_id = ?", new String[]{String.valueOf(favor.uid), String.valueOf(favor.type), String.valueOf(favor.subjectId)});
                } else if (favor.status == 2) {
                    this.deleteFavor(favor.uid, favor.type, favor.subjectId);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public boolean save(List<Favor> items) {
        try {
            // Server entries carry action "add" or "del"; any other action is ignored.
            database.beginTransaction();
            for (Favor favor : items) {
                Favor existFavor = findFavor(favor.uid, favor.type, favor.subjectId);
                if ("add".equals(favor.action)) {
                    // An add is stored as synced when the row is missing, or overwrites a local
                    // pending add; a synced row or a pending local removal is left unchanged, so
                    // an unsent removal is not undone.
                    if(existFavor == null) {
                        favor.status = 0;
                        database.insert("favor", favor.toContentValues());
                    } else if(existFavor.status == 1) {
                        favor.status = 0;
                        database.update("favor", favor.toContentValues(), "uid = ? AND type = ? AND subject_id = ?", new String[]{String.valueOf(favor.uid), String.valueOf(favor.type), String.valueOf(favor.subjectId)});
                    }
                } else if ("del".equals(favor.action)) {
                    // A server delete only removes a row that is already synced; a row with a
                    // pending local change is kept so that change can still be sent.
                    if (existFavor != null && existFavor.status == 0) {
                        this.deleteFavor(existFavor.uid, existFavor.type, existFavor.subjectId);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public void addFavor(Favor item) {
        // A new favor is inserted as a pending add (1); an existing row is overwritten with the
        // item's values.
        Favor existFavor = findFavor(item.uid, item.type, item.subjectId);
        if (existFavor == null) {
            item.status = 1;
            database.insert("favor", item.toContentValues());
        } else {
            // Re-adding a row that is pending removal turns it back into a pending add; in other
            // cases item.status is written as the caller set it.
            if (existFavor.status == 2) {
                item.status = 1;
            }
            // Bumping the version, e.g. 3 to 4, makes markSynced skip a server reply that still
            // carries version 3.
            item.version = Math.max(item.version, existFavor.version) + 1;
            database.update("favor", item.toContentValues(), "uid = ? AND type = ? AND subject_id = ?", new String[]{String.valueOf(item.uid), String.valueOf(item.type), String.valueOf(item.subjectId)});
        }
    }

    @Override
    public void removeFavor(long id, int type, String subjectId) {
        // Soft delete: id is matched against uid, and the row stays with status 2 until markSynced
        // sees it confirmed; the version bump makes a confirmation of the earlier add stale. Does
        // nothing when no row exists.
        Favor existFavor = findFavor(id, type, subjectId);
        if (null != existFavor) {
            existFavor.status = 2;
            existFavor.version++;
            database.update("favor", existFavor.toContentValues(), "uid = ? AND type = ? AND subject_id = ?",
                    new String[]{String.valueOf(existFavor.uid), String.valueOf(existFavor.type), String.valueOf(existFavor.subjectId)});
        }
    }

    @Override
    public boolean isFavored(long id, int type, String subjectId) {
        Cursor cursor = null;
        try {
            // A row counts as favored while its status is below 2, including a pending add.
            cursor = database.query("SELECT _id FROM favor WHERE uid = ? AND type = ? AND subject_id = ? AND status < ?",
                    new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(subjectId), String.valueOf(2)});
            if (null != cursor && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return false;
    }

    @Override
    public boolean needsRefresh(long id) {
        Cursor cursor = null;
        try {
            // True when any row of the user has a pending change (status above 0); false when none
            // does or the query fails.
            cursor = database.query("SELECT count(_id) FROM favor WHERE uid = ? AND status > ?",
                    new String[]{String.valueOf(id), String.valueOf(0)});
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return false;
    }

    /**
     * Returns the first row matching user, type and subject whatever its status, or null when none
     * matches or on error; also called inside the batch transactions.
     */
    private Favor findFavor(long id, int type, String subjectId) {
        Favor favor = null;
        Cursor cursor = null;
        try {
            cursor = database.query("SELECT " + TextUtils.join(", ", DbSchema.MessageColumns.columns) +
                    " FROM favor WHERE uid = ? AND type = ? AND subject_id = ?", new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(subjectId)});
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToNext()) {
                favor = Favor.fromCursor(cursor);
            }
        } catch (Exception e) {
            return favor;
        } finally {
            ToastHelper.closeCursor(cursor);
        }

        return favor;
    }

    /**
     * Hard delete, used once a removal is confirmed or when the server deletes a synced favor.
     */
    private void deleteFavor(long uid, int type, String subject_id) {
        database.delete("favor", "uid = ? AND type = ? AND subject_id = ?", new String[]{String.valueOf(uid), String.valueOf(type), String.valueOf(subject_id)});
    }
}
