/*
 * Maps rows of the SQLite table notification to UvwNotification objects and back through Room. A
 * row is picked by a user_id plus an identifier and holds seven integer counts and seven nullable
 * text extras. The constructor builds an insert adapter and an update adapter once over the shared
 * RoomDatabase, and insert and update each run theirs inside their own transaction. The two
 * finders take a pooled RoomSQLiteQuery and copy cursor columns onto fresh objects, while
 * deleteByUserIdExcept builds its SQL at call time because its placeholder count depends on the
 * list length. Bind positions in each adapter must follow the column order of its SQL text.
 */
package com.renrorel.german.db.notification;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDaoImpl implements UvwNotificationDao {
    // Shared by every method: it runs the queries, compiles statements and owns the transactions
    // each write opens and closes.
    private final RoomDatabase database;
    // Built once in the constructor; Room's adapter keeps the compiled INSERT for reuse, so bind()
    // below refills the same sixteen slots on each call.
    private final EntityInsertionAdapter<UvwNotification> insertionAdapter;
    // Reused the same way as the insert adapter, but its statement has eighteen slots: sixteen new
    // column values followed by the two key values for the WHERE clause.
    private final EntityDeletionOrUpdateAdapter<UvwNotification> updateAdapter;

    // No SQL runs here; the database is stored and the two adapters are built for later calls.
    public NotificationDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<UvwNotification>(database) {
            public String createQuery() {
                // OR ABORT means a constraint conflict fails the statement with an exception
                // rather than replacing or skipping the existing row; insert() then never marks
                // its transaction successful, so it rolls back.
                return "INSERT OR ABORT INTO `notification` (`user_id`,`identifier`,`own_notification_count`,`interact_notification_count`,`uvw_notification_count`,`helper_notification_count`,`apply_notification_count`,`chats_helper_notification_count`,`custom_message_notification_count`,`own_notification_extra`,`interact_notification_extra`,`uvw_notification_extra`,`helper_notification_extra`,`apply_notification_extra`,`chats_helper_notification_extra`,`custom_message_notification_extra`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills slots 1 to 16 in the order the columns are listed in the INSERT text; a null
            // String is bound as SQL NULL instead of going to bindString. Example: userId "u1",
            // identifier null and every count 0 bind "u1", NULL, then seven zeros.
            public void bind(SupportSQLiteStatement stmt, UvwNotification value) {
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

                if (value.getIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIdentifier());
                }

                // Slots 3 to 9 are the seven counts, each widened to a long for binding.
                stmt.bindLong(3, value.getOwnNotificationCount());
                stmt.bindLong(4, value.getInteractNotificationCount());
                stmt.bindLong(5, value.getUvwNotificationCount());
                stmt.bindLong(6, value.getHelperNotificationCount());
                stmt.bindLong(7, value.getApplyNotificationCount());
                stmt.bindLong(8, value.getChatsHelperNotificationCount());
                stmt.bindLong(9, value.getCustomMessageNotificationCount());
                if (value.getOwnNotificationExtra() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getOwnNotificationExtra());
                }

                if (value.getInteractNotificationExtra() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getInteractNotificationExtra());
                }

                if (value.getUvwNotificationExtra() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getUvwNotificationExtra());
                }

                if (value.getHelperNotificationExtra() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getHelperNotificationExtra());
                }

                if (value.getApplyNotificationExtra() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getApplyNotificationExtra());
                }

                if (value.getChatsHelperNotificationExtra() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getChatsHelperNotificationExtra());
                }

                if (value.getCustomMessageNotificationExtra() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getCustomMessageNotificationExtra());
                }

            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UvwNotification>(database) {
            public String createQuery() {
                // The WHERE key comes from the same object as the SET values, so an update
                // rewrites the row already stored under the object's current key and cannot move
                // it to another key; if no row has that key nothing changes and no error is
                // raised.
                return "UPDATE OR ABORT `notification` SET `user_id` = ?,`identifier` = ?,`own_notification_count` = ?,`interact_notification_count` = ?,`uvw_notification_count` = ?,`helper_notification_count` = ?,`apply_notification_count` = ?,`chats_helper_notification_count` = ?,`custom_message_notification_count` = ?,`own_notification_extra` = ?,`interact_notification_extra` = ?,`uvw_notification_extra` = ?,`helper_notification_extra` = ?,`apply_notification_extra` = ?,`chats_helper_notification_extra` = ?,`custom_message_notification_extra` = ? WHERE `user_id` = ? AND `identifier` = ?";
            }

            // Slots 1 to 16 mirror the insert binding exactly; the key is then bound a second time
            // into slots 17 and 18 for the WHERE clause.
            public void bind(SupportSQLiteStatement stmt, UvwNotification value) {
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

                if (value.getIdentifier() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIdentifier());
                }

                stmt.bindLong(3, value.getOwnNotificationCount());
                stmt.bindLong(4, value.getInteractNotificationCount());
                stmt.bindLong(5, value.getUvwNotificationCount());
                stmt.bindLong(6, value.getHelperNotificationCount());
                stmt.bindLong(7, value.getApplyNotificationCount());
                stmt.bindLong(8, value.getChatsHelperNotificationCount());
                stmt.bindLong(9, value.getCustomMessageNotificationCount());
                if (value.getOwnNotificationExtra() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getOwnNotificationExtra());
                }

                if (value.getInteractNotificationExtra() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getInteractNotificationExtra());
                }

                if (value.getUvwNotificationExtra() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getUvwNotificationExtra());
                }

                if (value.getHelperNotificationExtra() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getHelperNotificationExtra());
                }

                if (value.getApplyNotificationExtra() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getApplyNotificationExtra());
                }

                if (value.getChatsHelperNotificationExtra() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getChatsHelperNotificationExtra());
                }

                if (value.getCustomMessageNotificationExtra() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getCustomMessageNotificationExtra());
                }

                // A null userId makes the condition user_id = NULL, which SQL never treats as
                // true, so such an object updates no row.
                if (value.getUserId() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getUserId());
                }

                if (value.getIdentifier() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getIdentifier());
                }

            }
        };
    }

    @Override
    public void insert(UvwNotification notification) {
        // Room throws here if the call comes from a coroutine context inherited from a suspending
        // transaction, which this blocking write could not join.
        this.database.assertNotSuspendingTransaction();
        // The transaction is opened before the insert so that, if the adapter throws,
        // setTransactionSuccessful is skipped and the finally block rolls the write back.
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(notification);
            this.database.setTransactionSuccessful();
        } finally {
            // Runs on success and failure alike; without it the transaction would stay open on the
            // database's connection.
            this.database.endTransaction();
        }

    }

    @Override
    public void update(UvwNotification notification) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            // handle() binds and executes the UPDATE once and returns the number of changed rows,
            // which this method discards, so a caller cannot tell a missed key from a successful
            // write.
            this.updateAdapter.handle(notification);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public UvwNotification findNotification(String userId, String identifier) {
        // Both key parts must match; a null argument binds NULL, and user_id = NULL is never true,
        // so either null gives a null result.
        String _sql = "SELECT * FROM notification WHERE user_id=(?) and identifier=(?)";
        // Takes a query object with two argument slots from Room's shared pool; it has to be
        // handed back through release() in the finally block.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }

        if (identifier == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, identifier);
        }

        this.database.assertNotSuspendingTransaction();
        // Runs on the calling thread; false skips copying the cursor first and null passes no
        // cancellation signal.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        UvwNotification result;
        try {
            // Column positions are looked up by name once, before any row is read, and a missing
            // column throws here, so a schema change surfaces as an error rather than a wrong
            // value.
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
            int _cursorIndexOfOwnNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "own_notification_count");
            int _cursorIndexOfInteractNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "interact_notification_count");
            int _cursorIndexOfUvwNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "uvw_notification_count");
            int _cursorIndexOfHelperNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "helper_notification_count");
            int _cursorIndexOfApplyNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "apply_notification_count");
            int _cursorIndexOfChatsHelperNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chats_helper_notification_count");
            int _cursorIndexOfCustomMessageNotificationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_message_notification_count");
            int _cursorIndexOfOwnNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "own_notification_extra");
            int _cursorIndexOfInteractNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "interact_notification_extra");
            int _cursorIndexOfUvwNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "uvw_notification_extra");
            int _cursorIndexOfHelperNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "helper_notification_extra");
            int _cursorIndexOfApplyNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "apply_notification_extra");
            int _cursorIndexOfChatsHelperNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "chats_helper_notification_extra");
            int _cursorIndexOfCustomMessageNotificationExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_message_notification_extra");
            // Only the first row is read; any further rows with the same key pair are ignored, and
            // an empty result leaves result as null.
            if (_cursor.moveToFirst()) {
                UvwNotification _result = new UvwNotification();
                _result.setUserId(_cursor.getString(_cursorIndexOfUserId));
                _result.setIdentifier(_cursor.getString(_cursorIndexOfIdentifier));
                _result.setOwnNotificationCount(_cursor.getInt(_cursorIndexOfOwnNotificationCount));
                _result.setInteractNotificationCount(_cursor.getInt(_cursorIndexOfInteractNotificationCount));
                _result.setUvwNotificationCount(_cursor.getInt(_cursorIndexOfUvwNotificationCount));
                _result.setHelperNotificationCount(_cursor.getInt(_cursorIndexOfHelperNotificationCount));
                _result.setApplyNotificationCount(_cursor.getInt(_cursorIndexOfApplyNotificationCount));
                _result.setChatsHelperNotificationCount(_cursor.getInt(_cursorIndexOfChatsHelperNotificationCount));
                _result.setCustomMessageNotificationCount(_cursor.getInt(_cursorIndexOfCustomMessageNotificationCount));
                _result.setOwnNotificationExtra(_cursor.getString(_cursorIndexOfOwnNotificationExtra));
                _result.setInteractNotificationExtra(_cursor.getString(_cursorIndexOfInteractNotificationExtra));
                _result.setUvwNotificationExtra(_cursor.getString(_cursorIndexOfUvwNotificationExtra));
                _result.setHelperNotificationExtra(_cursor.getString(_cursorIndexOfHelperNotificationExtra));
                _result.setApplyNotificationExtra(_cursor.getString(_cursorIndexOfApplyNotificationExtra));
                _result.setChatsHelperNotificationExtra(_cursor.getString(_cursorIndexOfChatsHelperNotificationExtra));
                _result.setCustomMessageNotificationExtra(_cursor.getString(_cursorIndexOfCustomMessageNotificationExtra));
                result = _result;
            } else {
                result = null;
            }
        } finally {
            // The cursor is closed before the statement is released, and both run even when a
            // getter throws; after release() the query object belongs to the pool again and must
            // not be touched.
            _cursor.close();
            _statement.release();
        }

        return result;
    }

    @Override
    public List<UvwNotification> findNotificationsByUserId(String userId) {
        // Matches every identifier under the given user; as in findNotification, a null userId
        // matches no row.
        String sql = "SELECT * FROM notification WHERE user_id=(?)";
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);

        List<UvwNotification> result;
        try {
            int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(cursor, "identifier");
            int _cursorIndexOfOwnNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "own_notification_count");
            int _cursorIndexOfInteractNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "interact_notification_count");
            int _cursorIndexOfUvwNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "uvw_notification_count");
            int _cursorIndexOfHelperNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "helper_notification_count");
            int _cursorIndexOfApplyNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "apply_notification_count");
            int _cursorIndexOfChatsHelperNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "chats_helper_notification_count");
            int _cursorIndexOfCustomMessageNotificationCount = CursorUtil.getColumnIndexOrThrow(cursor, "custom_message_notification_count");
            int _cursorIndexOfOwnNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "own_notification_extra");
            int _cursorIndexOfInteractNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "interact_notification_extra");
            int _cursorIndexOfUvwNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "uvw_notification_extra");
            int _cursorIndexOfHelperNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "helper_notification_extra");
            int _cursorIndexOfApplyNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "apply_notification_extra");
            int _cursorIndexOfChatsHelperNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "chats_helper_notification_extra");
            int _cursorIndexOfCustomMessageNotificationExtra = CursorUtil.getColumnIndexOrThrow(cursor, "custom_message_notification_extra");
            // The list is sized to the row count up front; with no rows it stays empty, so callers
            // get an empty list rather than null.
            List<UvwNotification> _result = new ArrayList<>(cursor.getCount());

            // The cursor starts before the first row, so every row in the result becomes one new
            // object, added in the order SQLite returns them.
            while(cursor.moveToNext()) {
                UvwNotification tempResult = new UvwNotification();
                tempResult.setUserId(cursor.getString(_cursorIndexOfUserId));
                tempResult.setIdentifier(cursor.getString(_cursorIndexOfIdentifier));
                tempResult.setOwnNotificationCount(cursor.getInt(_cursorIndexOfOwnNotificationCount));
                tempResult.setInteractNotificationCount(cursor.getInt(_cursorIndexOfInteractNotificationCount));
                tempResult.setUvwNotificationCount(cursor.getInt(_cursorIndexOfUvwNotificationCount));
                tempResult.setHelperNotificationCount(cursor.getInt(_cursorIndexOfHelperNotificationCount));
                tempResult.setApplyNotificationCount(cursor.getInt(_cursorIndexOfApplyNotificationCount));
                tempResult.setChatsHelperNotificationCount(cursor.getInt(_cursorIndexOfChatsHelperNotificationCount));
                tempResult.setCustomMessageNotificationCount(cursor.getInt(_cursorIndexOfCustomMessageNotificationCount));
                tempResult.setOwnNotificationExtra(cursor.getString(_cursorIndexOfOwnNotificationExtra));
                tempResult.setInteractNotificationExtra(cursor.getString(_cursorIndexOfInteractNotificationExtra));
                tempResult.setUvwNotificationExtra(cursor.getString(_cursorIndexOfUvwNotificationExtra));
                tempResult.setHelperNotificationExtra(cursor.getString(_cursorIndexOfHelperNotificationExtra));
                tempResult.setApplyNotificationExtra(cursor.getString(_cursorIndexOfApplyNotificationExtra));
                tempResult.setChatsHelperNotificationExtra(cursor.getString(_cursorIndexOfChatsHelperNotificationExtra));
                tempResult.setCustomMessageNotificationExtra(cursor.getString(_cursorIndexOfCustomMessageNotificationExtra));
                _result.add(tempResult);
            }

            result = _result;
        } finally {
            cursor.close();
            statement.release();
        }

        return result;
    }


    @Override
    public void deleteByUserIdExcept(String userId, List<String> idList) {
        database.assertNotSuspendingTransaction();
        StringBuilder sql = StringUtil.newStringBuilder();
        // The statement text is built per call because the IN list needs one placeholder per
        // element of idList. Example: userId "u1" and idList ["a","b"] give DELETE FROM
        // notification WHERE user_id=(?) and identifier not in (?,?) and identifier != "" with
        // "u1" in slot 1, "a" in 2 and "b" in 3.
        sql.append("DELETE FROM notification WHERE user_id=(");
        sql.append("?");
        sql.append(") and identifier not in (");
        // idList must be non-null, since size() is called on it. An empty list gives not in (),
        // which SQLite accepts and treats as true for every row, so all of the user's rows pass
        // that test.
        int _argsSize = idList.size();
        StringUtil.appendPlaceholders(sql, _argsSize);
        // A row whose identifier is NULL is never deleted: this comparison yields NULL for it, so
        // the whole WHERE clause cannot be true.
        sql.append(") and identifier != \"\"");
        SupportSQLiteStatement _stmt = database.compileStatement(sql.toString());
        if (userId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, userId);
        }

        // Slot 1 holds userId, so list elements fill slots 2 upward in list order, matching the
        // placeholders appended above.
        int _argCount = 2;
        for (String id: idList) {
            // A null element binds NULL into the list, and a not in list that contains NULL never
            // yields true, so in that case no row is deleted.
            if (id == null) {
                _stmt.bindNull(_argCount);
            } else {
                _stmt.bindString(_argCount, id);
            }
            _argCount += 1;
        }

        // Only the execution is inside the transaction; the statement was compiled and bound
        // beforehand, and a failure leaves the transaction unmarked so endTransaction rolls it
        // back.
        database.beginTransaction();
        try {
            // Removes every matching row in one statement; the deleted-row count it returns is not
            // used.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


}
