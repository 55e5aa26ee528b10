/*
 * Records package operations in tb_package_operate_record and reads them back by packageId as
 * PackageOperateItem objects. The constructor prepares an insert adapter and a shared delete
 * statement once. addItem and clearItem run their statement inside a transaction that is committed
 * only on success, and queryItems turns cursor rows into a new list. The nine columns use one
 * order across the insert SQL, the bind indexes and the PackageOperateItem constructor, so
 * changing one means changing all three.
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
 * Keeps only the database and the statement holders; every call goes to the table directly.
 */
public final class PackageOperateDao_Impl implements PackageOperateDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfPackageOperateItem;
    private final SharedSQLiteStatement __preparedStmtOfClearItem;

    public PackageOperateDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfPackageOperateItem = new EntityInsertionAdapter<PackageOperateItem>(database) {
            @Override
            public String createQuery() {
                // OR ABORT turns a uniqueness conflict into an exception rather than a silent skip
                // or overwrite.
                return "INSERT OR ABORT INTO `tb_package_operate_record`(`packageId`,`packageType`,`directionItem`,`packageStoreInfo`,`parcelList`,`expirationDate`,`courierId`,`sortingPackId`,`id`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PackageOperateItem value) {
                if (value.getPackageId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPackageId());
                }
                // packageType and expirationDate come from primitive getters, so both are always
                // bound, widened to long, with no null case.
                stmt.bindLong(2, value.getPackageType());
                if (value.getDirectionItem() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDirectionItem());
                }
                if (value.getPackageStoreInfo() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPackageStoreInfo());
                }
                if (value.getParcelList() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getParcelList());
                }
                stmt.bindLong(6, value.getExpirationDate());
                if (value.getCourierId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCourierId());
                }
                if (value.getSortingPackId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSortingPackId());
                }
                // A null id is stored as NULL; otherwise its int value is bound as a long.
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
                return "delete from tb_package_operate_record where packageId = ?";
            }
        };
    }

    @Override
    public void addItem(PackageOperateItem packageOperateItem) {
        this.__db.beginTransaction();
        try {
            // A throwing insert skips setTransactionSuccessful, so endTransaction rolls the row
            // back before the exception propagates.
            this.__insertionAdapterOfPackageOperateItem.insert(packageOperateItem);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearItem(String packageId) {
        // The statement is acquired ahead of the transaction and released in finally after
        // endTransaction, so it is returned even if the delete fails.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClearItem.acquire();
        this.__db.beginTransaction();
        try {
            // Removes all rows with this packageId. A null packageId binds NULL and removes
            // nothing, since packageId = NULL is never true.
            if (packageId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, packageId);
            }
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearItem.release(_stmt);
        }
    }

    @Override
    public List<PackageOperateItem> queryItems(String packageId) {
        // Uses the same equality match as the delete, so a null argument yields an empty list.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from tb_package_operate_record where packageId = ?", 1);
        if (packageId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packageId);
        }
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are found by name once, and getColumnIndexOrThrow throws if any of
            // them is absent.
            int columnIndexOrThrow = _cursor.getColumnIndexOrThrow("packageId");
            int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow("packageType");
            int columnIndexOrThrow3 = _cursor.getColumnIndexOrThrow("directionItem");
            int columnIndexOrThrow4 = _cursor.getColumnIndexOrThrow("packageStoreInfo");
            int columnIndexOrThrow5 = _cursor.getColumnIndexOrThrow("parcelList");
            int columnIndexOrThrow6 = _cursor.getColumnIndexOrThrow("expirationDate");
            int columnIndexOrThrow7 = _cursor.getColumnIndexOrThrow("courierId");
            int columnIndexOrThrow8 = _cursor.getColumnIndexOrThrow("sortingPackId");
            int columnIndexOrThrow9 = _cursor.getColumnIndexOrThrow("id");
            List<PackageOperateItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // packageType is read as an int and expirationDate as a long. id goes through
                // isNull so that a NULL column comes back as null, not 0.
                _result.add(new PackageOperateItem(_cursor.getString(columnIndexOrThrow), _cursor.getInt(columnIndexOrThrow2), _cursor.getString(columnIndexOrThrow3), _cursor.getString(columnIndexOrThrow4), _cursor.getString(columnIndexOrThrow5), _cursor.getLong(columnIndexOrThrow6), _cursor.getString(columnIndexOrThrow7), _cursor.getString(columnIndexOrThrow8), _cursor.isNull(columnIndexOrThrow9) ? null : Integer.valueOf(_cursor.getInt(columnIndexOrThrow9))));
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query happen on every exit, including
            // exceptions thrown during mapping.
            _cursor.close();
            _statement.release();
        }
    }
}
