/*
 * Stores, counts, clears and looks up postal code rows in the table tb_speed_post_code through a
 * Room database handle. The constructor builds the insert adapter and the delete-all statement
 * once, and each call reuses them. Each write (single insert, batch insert, clear) runs in its own
 * transaction: it begins, is marked successful only after the statement completes, and ends in a
 * finally block, so an exception rolls the change back. Reads take a pooled query object, map the
 * cursor rows, and close the cursor and release the query in finally.
 */
package com.velmebex.express.configuration.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SpeedPostCodeDao_Impl implements SpeedPostCodeDao {
  private final RoomDatabase __db;

  /**
   * Binds an item's fields to placeholders 1 to 3 in the order zone, postal_code, id. INSERT OR
   * ABORT makes a row that breaks a table constraint throw instead of being replaced or skipped.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSpeedPostCodeItem;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public SpeedPostCodeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSpeedPostCodeItem = new EntityInsertionAdapter<SpeedPostCodeItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tb_speed_post_code`(`zone`,`postal_code`,`id`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpeedPostCodeItem value) {
        if (value.getZone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getZone());
        }
        if (value.getPostal_code() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPostal_code());
        }
        // A null id is bound as SQL NULL rather than left out, so every insert fills all three
        // placeholders.
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getId());
        }
      }
    };
    // The one compiled DELETE is borrowed with acquire and handed back with release on each
    // clearAll call.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_speed_post_code";
        return _query;
      }
    };
  }

  @Override
  public void addItem(final SpeedPostCodeItem item) {
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped, and endTransaction then rolls
      // the insert back.
      __insertionAdapterOfSpeedPostCodeItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it returns to the pool even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(final List<SpeedPostCodeItem> items) {
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction, so a failure on any item leaves none of the
      // list stored.
      __insertionAdapterOfSpeedPostCodeItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long queryItemCount() {
    final String _sql = "select count(*) from tb_speed_post_code";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // count(*) yields one row even on an empty table, giving 0; the else branch covers a cursor
      // with no rows at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SpeedPostCodeItem> queryItems(final String zone, final String post_code) {
    // SQL equality with NULL is never true, so a null zone or post_code matches no rows and yields
    // an empty list.
    final String _sql = "select * from tb_speed_post_code where zone = ? and postal_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (zone == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, zone);
    }
    _argIndex = 2;
    if (post_code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, post_code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("zone");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // The cursor's row count is only the starting capacity; the list holds exactly the rows read
      // below.
      final List<SpeedPostCodeItem> _result = new ArrayList<SpeedPostCodeItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SpeedPostCodeItem _item;
        final String _tmpZone;
        _tmpZone = _cursor.getString(_cursorIndexOfZone);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        final Integer _tmpId;
        // The NULL check keeps a NULL id as a null Integer rather than the number getInt would
        // return for it.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new SpeedPostCodeItem(_tmpZone,_tmpPostal_code,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
