/*
 * Stores and reads MaterialData rows in the tb_material table through a Room database. The
 * constructor prepares two reusable pieces: an adapter that binds and inserts each entity, and a
 * shared delete statement. insertAll and clearAll then run these inside their own transactions.
 * queryByType selects the whole table and maps each cursor row back into a MaterialData by column
 * name, so the insert column list, the table and the constructor arguments must stay in step.
 */
package com.velmebex.express.static_resource_lib;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class MaterialDaoImpl implements MaterialDao {
    private final RoomDatabase database;

    /**
     * Builds the INSERT once and binds each entity's nine fields to its placeholders; insertAll
     * reuses it for every element of the list.
     */
    private final EntityInsertionAdapter<MaterialData> insertionAdapter;

    private final SharedSQLiteStatement deleteAllStatement;

    public MaterialDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<MaterialData>(database) {
            @Override
            public String createQuery() {
                // INSERT OR ABORT makes a constraint conflict throw instead of replacing the row;
                // nullif(?, 0) stores a raw_id of 0 as NULL and any other value as given.
                return "INSERT OR ABORT INTO `tb_material`(`materialId`,`materialText`,`materialSize`,`materialPrice`,`materialNumber`,`isChecked`,`zh`,`th`,`raw_id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final MaterialData value) {
                stmt.bindLong(1, value.getMaterialId());
                // Each text column binds SQL NULL explicitly when its getter returns null, keeping
                // every placeholder index filled.
                if (value.getMaterialText() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMaterialText());
                }
                if (value.getMaterialSize() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMaterialSize());
                }
                stmt.bindLong(4, value.getMaterialPrice());
                stmt.bindLong(5, value.getMaterialNumber());
                // The boolean is stored as an integer, true as 1 and false as 0; queryByType
                // reverses this with a non-zero test.
                final int _tmp = value.isChecked() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.getZh() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getZh());
                }
                if (value.getTh() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getTh());
                }
                stmt.bindLong(9, value.getRaw_id());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "delete from tb_material";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<MaterialData> materialDataList) {
        // All rows go in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row, so a batch is stored whole or not at
        // all. An empty list commits with no change.
        database.beginTransaction();
        try {
            insertionAdapter.insert(materialDataList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        // The shared statement is acquired before the transaction and handed back only after
        // endTransaction in the finally block, so it is returned whether the delete succeeds or
        // throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public List<MaterialData> queryByType() {
        // The query has no filter and returns every row of the table; an empty table gives an
        // empty list.
        final String _sql = "select * from tb_material";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            // Column positions are looked up by name once before the loop; a missing column throws
            // IllegalArgumentException.
            final int _cursorIndexOfMaterialId = _cursor.getColumnIndexOrThrow("materialId");
            final int _cursorIndexOfMaterialText = _cursor.getColumnIndexOrThrow("materialText");
            final int _cursorIndexOfMaterialSize = _cursor.getColumnIndexOrThrow("materialSize");
            final int _cursorIndexOfMaterialPrice = _cursor.getColumnIndexOrThrow("materialPrice");
            final int _cursorIndexOfMaterialNumber = _cursor.getColumnIndexOrThrow("materialNumber");
            final int _cursorIndexOfIsChecked = _cursor.getColumnIndexOrThrow("isChecked");
            final int _cursorIndexOfZh = _cursor.getColumnIndexOrThrow("zh");
            final int _cursorIndexOfTh = _cursor.getColumnIndexOrThrow("th");
            final int _cursorIndexOfRawId = _cursor.getColumnIndexOrThrow("raw_id");
            final List<MaterialData> _result = new ArrayList<MaterialData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MaterialData _item;
                final int _tmpMaterialId;
                _tmpMaterialId = _cursor.getInt(_cursorIndexOfMaterialId);
                final String _tmpMaterialText;
                _tmpMaterialText = _cursor.getString(_cursorIndexOfMaterialText);
                final String _tmpMaterialSize;
                _tmpMaterialSize = _cursor.getString(_cursorIndexOfMaterialSize);
                final int _tmpMaterialPrice;
                _tmpMaterialPrice = _cursor.getInt(_cursorIndexOfMaterialPrice);
                final int _tmpMaterialNumber;
                _tmpMaterialNumber = _cursor.getInt(_cursorIndexOfMaterialNumber);
                final boolean _tmpIsChecked;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsChecked);
                _tmpIsChecked = _tmp != 0;
                final String _tmpZh;
                _tmpZh = _cursor.getString(_cursorIndexOfZh);
                final String _tmpTh;
                _tmpTh = _cursor.getString(_cursorIndexOfTh);
                final int _tmpRawId;
                _tmpRawId = _cursor.getInt(_cursorIndexOfRawId);
                _item = new MaterialData(_tmpMaterialId,_tmpMaterialText,_tmpMaterialSize,_tmpMaterialPrice,_tmpMaterialNumber,_tmpIsChecked,_tmpZh,_tmpTh,_tmpRawId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query in finally frees both even when a
            // column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }
}
