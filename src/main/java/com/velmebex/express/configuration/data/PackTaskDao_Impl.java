/*
 * Stores pack records in tb_pack_record and reads them back by packId as PackItem objects through
 * a RoomDatabase. The constructor prepares one insert adapter and one shared delete statement.
 * addItem and clearItem each wrap their statement in a transaction, and queryItems maps cursor
 * rows into a new list. The nine columns are written and read in one fixed order, which the bind
 * indexes and the PackItem constructor arguments must match.
 */
package com.velmebex.express.configuration.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the database and the statement holders; no row state is cached between calls.
 */
public final class PackTaskDao_Impl implements PackTaskDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfPackItem;
    private final SharedSQLiteStatement __preparedStmtOfClearItem;

    public PackTaskDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfPackItem = new EntityInsertionAdapter<PackItem>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a uniqueness conflict throw instead of skipping or replacing the
                // row, and addItem then rolls back.
                return "INSERT OR ABORT INTO `tb_pack_record`(`packId`,`courierId`,`storeName`,`storeId`,`storeAbbreviation`,`parcelList`,`expirationDate`,`sortingPackId`,`id`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PackItem value) {
                if (value.getPackId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPackId());
                }
                if (value.getCourierId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getCourierId());
                }
                if (value.getStoreName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getStoreName());
                }
                if (value.getStoreId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getStoreId());
                }
                if (value.getStoreAbbreviation() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getStoreAbbreviation());
                }
                if (value.getParcelList() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getParcelList());
                }
                // expirationDate comes from a primitive long getter, so it is always bound and has
                // no null path.
                stmt.bindLong(7, value.getExpirationDate());
                if (value.getSortingPackId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSortingPackId());
                }
                // id is a boxed Integer. A null id is stored as NULL; otherwise its int value is
                // widened and bound as a long.
                if (value.getId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getId().intValue());
                }
            }
        };
        this.__preparedStmtOfClearItem = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "delete from tb_pack_record where packId = ?";
            }
        };
    }

    @Override
    public void addItem(PackItem packItem) {
        this.__db.beginTransaction();
        try {
            // If the insert throws, for example on a constraint conflict, setTransactionSuccessful
            // is never reached, and endTransaction undoes the write before the exception leaves
            // this method.
            this.__insertionAdapterOfPackItem.insert(packItem);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearItem(String packId) {
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it returns to its holder even on failure.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClearItem.acquire();
        this.__db.beginTransaction();
        try {
            // Deletes every row with this packId, not just one. A null packId matches no rows,
            // because packId = NULL is never true.
            if (packId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, packId);
            }
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearItem.release(_stmt);
        }
    }

    @Override
    public List<PackItem> queryItems(String packId) {
        // Uses an equality match on packId; a null argument returns an empty list for the same
        // reason.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from tb_pack_record where packId = ?", 1);
        if (packId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packId);
        }
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Positions are resolved by name once, and a missing column throws before any row is
            // read.
            int columnIndexOrThrow = _cursor.getColumnIndexOrThrow("packId");
            int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow("courierId");
            int columnIndexOrThrow3 = _cursor.getColumnIndexOrThrow("storeName");
            int columnIndexOrThrow4 = _cursor.getColumnIndexOrThrow("storeId");
            int columnIndexOrThrow5 = _cursor.getColumnIndexOrThrow("storeAbbreviation");
            int columnIndexOrThrow6 = _cursor.getColumnIndexOrThrow("parcelList");
            int columnIndexOrThrow7 = _cursor.getColumnIndexOrThrow("expirationDate");
            int columnIndexOrThrow8 = _cursor.getColumnIndexOrThrow("sortingPackId");
            int columnIndexOrThrow9 = _cursor.getColumnIndexOrThrow("id");
            List<PackItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // id is checked with isNull first, so a NULL column comes back as null rather than
                // 0. expirationDate is read as a long.
                _result.add(new PackItem(_cursor.getString(columnIndexOrThrow), _cursor.getString(columnIndexOrThrow2), _cursor.getString(columnIndexOrThrow3), _cursor.getString(columnIndexOrThrow4), _cursor.getString(columnIndexOrThrow5), _cursor.getString(columnIndexOrThrow6), _cursor.getLong(columnIndexOrThrow7), _cursor.getString(columnIndexOrThrow8), _cursor.isNull(columnIndexOrThrow9) ? null : Integer.valueOf(_cursor.getInt(columnIndexOrThrow9))));
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to its pool in all cases, including when
            // mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
