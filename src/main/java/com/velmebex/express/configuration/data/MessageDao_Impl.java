/*
 * Persists message rows in the tb_message table through a RoomDatabase and reads them back as
 * MessageTableItem objects. The constructor builds each statement holder once: two insert adapters
 * that differ only in conflict handling, a delete adapter keyed by msg_id, and two shared delete
 * statements. Each public method then borrows one of them. Every write runs inside its own
 * transaction, which is committed only when the statement finishes without throwing. The three
 * queries map each cursor row, in the same seven-column order, into a new list.
 */
package com.velmebex.express.configuration.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no row data of its own, only the database and the prepared statement holders, so every
 * call reads or writes the table directly.
 */
public final class MessageDao_Impl implements MessageDao {
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessageTableItem;
    /**
     * Insert holder used by insertAll. OR IGNORE means a row that conflicts with an existing one
     * on a unique constraint is skipped silently instead of failing the batch.
     */
    private final EntityInsertionAdapter __insertionAdapterOfMessageTableItem;
    /**
     * Insert holder used by insertSingle. OR REPLACE removes the conflicting existing row and
     * writes the new one, so the latest values win.
     */
    private final EntityInsertionAdapter __insertionAdapterOfMessageTableItem_1;
    private final SharedSQLiteStatement __preparedStmtOfClearAll;
    /**
     * Shared statements are compiled on demand and handed out through acquire and release, so the
     * same compiled delete is reused across calls.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByid;

    public MessageDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfMessageTableItem = new EntityInsertionAdapter<MessageTableItem>(database) {
            @Override
            public String createQuery() {
                // The seven placeholders map to positions 1 to 7 in bind below. Reordering columns
                // here without changing bind would write values into the wrong columns.
                return "INSERT OR IGNORE INTO `tb_message`(`read_state`,`msg_id`,`title`,`push_time`,`top_state`,`category`,`update_state`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageTableItem value) {
                // Each nullable String is bound as SQL NULL when absent, so bindString is never
                // handed a null.
                if (value.getRead_state() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getRead_state());
                }
                if (value.getMsg_id() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMsg_id());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getPush_time() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPush_time());
                }
                // top_state comes from a primitive int getter, so it has no null branch and is
                // widened to long for binding.
                stmt.bindLong(5, value.getTop_state());
                if (value.getCategory() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCategory());
                }
                if (value.getUpdate_state() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getUpdate_state());
                }
            }
        };
        this.__insertionAdapterOfMessageTableItem_1 = new EntityInsertionAdapter<MessageTableItem>(database) {
            @Override
            public String createQuery() {
                // Uses the same column list and bind order as the ignore variant; only the
                // conflict clause differs.
                return "INSERT OR REPLACE INTO `tb_message`(`read_state`,`msg_id`,`title`,`push_time`,`top_state`,`category`,`update_state`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageTableItem value) {
                if (value.getRead_state() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getRead_state());
                }
                if (value.getMsg_id() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMsg_id());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getPush_time() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPush_time());
                }
                stmt.bindLong(5, value.getTop_state());
                if (value.getCategory() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCategory());
                }
                if (value.getUpdate_state() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getUpdate_state());
                }
            }
        };
        this.__deletionAdapterOfMessageTableItem = new EntityDeletionOrUpdateAdapter<MessageTableItem>(database) {
            @Override
            public String createQuery() {
                // The delete matches on msg_id only, so the other field values of the passed item
                // play no part.
                return "DELETE FROM `tb_message` WHERE `msg_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageTableItem value) {
                // A null msg_id binds NULL, and msg_id = NULL is never true in SQL, so such an
                // item deletes nothing.
                if (value.getMsg_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getMsg_id());
                }
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so it removes every row in tb_message.
                return "delete from tb_message";
            }
        };
        this.__preparedStmtOfDeleteByid = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Has the same effect as delete(item) but takes the id directly, without building
                // an item.
                return "delete from tb_message where msg_id = ?";
            }
        };
    }

    @Override
    public void insertAll(List<MessageTableItem> list) {
        // The whole list is inserted under one transaction. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
        // written, so the list is stored all or nothing. Conflicts covered by OR IGNORE do not
        // throw; they skip single rows instead of aborting.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfMessageTableItem.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertSingle(MessageTableItem msg) {
        this.__db.beginTransaction();
        try {
            // Because of OR REPLACE, saving an item whose key already exists overwrites that row,
            // for example re-saving a message after its read_state changed.
            this.__insertionAdapterOfMessageTableItem_1.insert(msg);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(MessageTableItem msg) {
        this.__db.beginTransaction();
        try {
            // handle runs the delete once for this item; finding zero matching rows is not an
            // error.
            this.__deletionAdapterOfMessageTableItem.handle(msg);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteMore(List<MessageTableItem> deleteList) {
        this.__db.beginTransaction();
        try {
            // All the deletes share one transaction, so a failure partway through leaves the table
            // as it was before the call.
            this.__deletionAdapterOfMessageTableItem.handleMultiple(deleteList);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the shared holder even when the delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClearAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearAll.release(_stmt);
        }
    }

    @Override
    public void deleteByid(String id) {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByid.acquire();
        this.__db.beginTransaction();
        try {
            // A null id binds NULL and therefore matches no row.
            if (id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, id);
            }
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByid.release(_stmt);
        }
    }

    @Override
    public List<MessageTableItem> queryByCondition(String msg_title) {
        // The concatenation wraps the argument in % wildcards for a substring match, so "box"
        // matches the title "Big box arrived". A % or _ inside the argument also acts as a
        // wildcard. A null argument makes the whole pattern NULL, which returns no rows.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from tb_message where title like '%'||?||'%'", 1);
        if (msg_title == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, msg_title);
        }
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws if the result lacks one of these columns.
            int columnIndexOrThrow = _cursor.getColumnIndexOrThrow("read_state");
            int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow("msg_id");
            int columnIndexOrThrow3 = _cursor.getColumnIndexOrThrow("title");
            int columnIndexOrThrow4 = _cursor.getColumnIndexOrThrow("push_time");
            int columnIndexOrThrow5 = _cursor.getColumnIndexOrThrow("top_state");
            int columnIndexOrThrow6 = _cursor.getColumnIndexOrThrow("category");
            int columnIndexOrThrow7 = _cursor.getColumnIndexOrThrow("update_state");
            // The list is presized from the row count. An empty result yields an empty list, never
            // null.
            List<MessageTableItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Constructor arguments follow the table column order, with top_state read as an
                // int and the rest read as strings.
                _result.add(new MessageTableItem(_cursor.getString(columnIndexOrThrow), _cursor.getString(columnIndexOrThrow2), _cursor.getString(columnIndexOrThrow3), _cursor.getString(columnIndexOrThrow4), _cursor.getInt(columnIndexOrThrow5), _cursor.getString(columnIndexOrThrow6), _cursor.getString(columnIndexOrThrow7)));
            }
            return _result;
        } finally {
            // The cursor is closed before the query object goes back to its pool, and both steps
            // run even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<MessageTableItem> queryByTime(long time) {
        // push_time is written with bindString, and the cast turns it into a number so the
        // comparison is numeric rather than alphabetical. For example, with time 1000 the value
        // "999" matches, even though "999" sorts after "1000" as text. In SQLite, text with no
        // leading digits casts to 0 and so matches any positive time.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from tb_message where cast(push_time as long) <?", 1);
        _statement.bindLong(1, time);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int columnIndexOrThrow = _cursor.getColumnIndexOrThrow("read_state");
            int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow("msg_id");
            int columnIndexOrThrow3 = _cursor.getColumnIndexOrThrow("title");
            int columnIndexOrThrow4 = _cursor.getColumnIndexOrThrow("push_time");
            int columnIndexOrThrow5 = _cursor.getColumnIndexOrThrow("top_state");
            int columnIndexOrThrow6 = _cursor.getColumnIndexOrThrow("category");
            int columnIndexOrThrow7 = _cursor.getColumnIndexOrThrow("update_state");
            List<MessageTableItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Uses the same row mapping as queryByCondition.
                _result.add(new MessageTableItem(_cursor.getString(columnIndexOrThrow), _cursor.getString(columnIndexOrThrow2), _cursor.getString(columnIndexOrThrow3), _cursor.getString(columnIndexOrThrow4), _cursor.getInt(columnIndexOrThrow5), _cursor.getString(columnIndexOrThrow6), _cursor.getString(columnIndexOrThrow7)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<MessageTableItem> queryAllItems() {
        // The query has no parameters, so it is acquired with an argument count of 0 and returns
        // every row in the order SQLite yields them.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from tb_message", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int columnIndexOrThrow = _cursor.getColumnIndexOrThrow("read_state");
            int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow("msg_id");
            int columnIndexOrThrow3 = _cursor.getColumnIndexOrThrow("title");
            int columnIndexOrThrow4 = _cursor.getColumnIndexOrThrow("push_time");
            int columnIndexOrThrow5 = _cursor.getColumnIndexOrThrow("top_state");
            int columnIndexOrThrow6 = _cursor.getColumnIndexOrThrow("category");
            int columnIndexOrThrow7 = _cursor.getColumnIndexOrThrow("update_state");
            List<MessageTableItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new MessageTableItem(_cursor.getString(columnIndexOrThrow), _cursor.getString(columnIndexOrThrow2), _cursor.getString(columnIndexOrThrow3), _cursor.getString(columnIndexOrThrow4), _cursor.getInt(columnIndexOrThrow5), _cursor.getString(columnIndexOrThrow6), _cursor.getString(columnIndexOrThrow7)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
