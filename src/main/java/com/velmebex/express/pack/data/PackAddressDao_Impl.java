/*
 * Stores address rows of eight columns in tb_pack_address and looks one up by its sk value. Single
 * and list inserts share one insertion adapter that binds every column, and clearAll reuses one
 * shared compiled delete. queryItemCount and queryItem each acquire a pooled query and release it
 * after closing the cursor. Writes wrap their statement in a transaction that is committed only
 * when the statement returns normally.
 */
package com.velmebex.express.pack.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

/**
 * Room DAO for tb_pack_address (written in the form Room generates). Writes run inside a
 * transaction.
 */
@SuppressWarnings("unchecked")
public final class PackAddressDao_Impl implements PackAddressDao {
  private final RoomDatabase __db;

  /**
   * Compiles the eight-column insert once; addItem and insertAll both bind through it.
   */
  private final EntityInsertionAdapter<PackAddressItem> __insertionAdapterOfPackAddressItem;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public PackAddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPackAddressItem = new EntityInsertionAdapter<PackAddressItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash, such as an id already stored, throw instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `tb_pack_address` (`sk`,`sd`,`sn`,`sc`,`hc`,`hn`,`sm`,`id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PackAddressItem value) {
        // Bind indexes follow the column list: sk is 1 through sm at 7, then id at 8; each null
        // field is bound as SQL NULL.
        if (value.getSk() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSk());
        }
        if (value.getSd() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSd());
        }
        if (value.getSn() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSn());
        }
        if (value.getSc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSc());
        }
        if (value.getHc() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHc());
        }
        if (value.getHn() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHn());
        }
        if (value.getSm() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSm());
        }
        // id is an Integer here, bound as a long.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
    // Shared across calls: clearAll acquires it and hands it back in finally.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_pack_address";
        return _query;
      }
    };
  }

  @Override
  public void addItem(final PackAddressItem packAddressItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back.
      __insertionAdapterOfPackAddressItem.insert(packAddressItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<PackAddressItem> addressTableItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list runs in one transaction: a clash on any item rolls back the items already
      // inserted.
      __insertionAdapterOfPackAddressItem.insert(addressTableItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction, even when the delete
    // throws.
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
  public long queryItemCount() {
    final String _sql = "select count(*) from tb_pack_address";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // count(*) returns one row even for an empty table, so 0 comes back as that row's value; the
      // else covers only a rowless cursor.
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
  public PackAddressItem queryItem(final String sk) {
    // Returns the first matching row only; with several rows sharing sk and no ORDER BY, which one
    // comes first is left to SQLite.
    final String _sql = "select * from tb_pack_address where sk = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sk binds NULL, and sk = NULL is never true, so the query then returns null.
    if (sk == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sk);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name because the query selects *, and a missing column throws.
      final int _cursorIndexOfSk = _cursor.getColumnIndexOrThrow("sk");
      final int _cursorIndexOfSd = _cursor.getColumnIndexOrThrow("sd");
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfSc = _cursor.getColumnIndexOrThrow("sc");
      final int _cursorIndexOfHc = _cursor.getColumnIndexOrThrow("hc");
      final int _cursorIndexOfHn = _cursor.getColumnIndexOrThrow("hn");
      final int _cursorIndexOfSm = _cursor.getColumnIndexOrThrow("sm");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final PackAddressItem _result;
      // No matching row gives null rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpSk;
        _tmpSk = _cursor.getString(_cursorIndexOfSk);
        final String _tmpSd;
        _tmpSd = _cursor.getString(_cursorIndexOfSd);
        final String _tmpSn;
        _tmpSn = _cursor.getString(_cursorIndexOfSn);
        final String _tmpSc;
        _tmpSc = _cursor.getString(_cursorIndexOfSc);
        final String _tmpHc;
        _tmpHc = _cursor.getString(_cursorIndexOfHc);
        final String _tmpHn;
        _tmpHn = _cursor.getString(_cursorIndexOfHn);
        final String _tmpSm;
        _tmpSm = _cursor.getString(_cursorIndexOfSm);
        final Integer _tmpId;
        // A NULL id stays null instead of being read as 0 by getInt.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result = new PackAddressItem(_tmpSk,_tmpSd,_tmpSn,_tmpSc,_tmpHc,_tmpHn,_tmpSm,_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor, then returns the pooled query, on success and on failure.
      _cursor.close();
      _statement.release();
    }
  }
}
