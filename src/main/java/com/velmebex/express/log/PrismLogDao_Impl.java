/*
 * Keeps log entries, an id and a detail string each, in tb_prism_log: inserts one entry or a list,
 * deletes all rows or those with given ids, and reads every row, up to count rows, or the row
 * count. Single and list inserts share one insertion adapter. Clearing reuses one shared compiled
 * statement, while delete-by-ids compiles a statement sized to its array. Both list queries map
 * rows through readItems.
 */
package com.velmebex.express.log;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for tb_prism_log (written in the form Room generates). Writes run inside a
 * transaction.
 */
@SuppressWarnings("unchecked")
public final class PrismLogDao_Impl implements PrismLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PrismLogData> __insertionAdapterOfPrismLogData;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public PrismLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrismLogData = new EntityInsertionAdapter<PrismLogData>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash, such as an id already present, throw, and the
        // surrounding transaction then rolls back.
        return "INSERT OR ABORT INTO `tb_prism_log` (`id`,`log_detail`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrismLogData value) {
        // Placeholders count from 1 in the column order above: id is 1, log_detail 2.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getLog_detail() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLog_detail());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_prism_log";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<PrismLogData> prismLogData) {
    // setTransactionSuccessful runs only if every insert returns normally; endTransaction in
    // finally then commits, or rolls back the whole list.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrismLogData.insert(prismLogData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addItem(final PrismLogData prismLogData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrismLogData.insert(prismLogData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is handed back even when the delete throws.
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
  public int deleteItems(final Integer[] logId) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder per id: {4, 7, 9} gives where id IN (?,?,?); an empty array gives IN (),
    // which SQLite matches to no row, returning 0.
    _stringBuilder.append("delete from tb_prism_log where id IN (");
    final int _inputSize = logId.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call, not shared, because the placeholder count changes with the array length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : logId) {
      // A null element binds NULL, which no id equals, so it deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PrismLogData> queryItem() {
    final String _sql = "select * from tb_prism_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return readItems(_statement);
  }

  @Override
  public List<PrismLogData> queryItems(final int count) {
    // A count of 0 returns an empty list; SQLite treats a negative LIMIT as no limit, returning
    // every row.
    final String _sql = "select * from tb_prism_log limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    return readItems(_statement);
  }

  /**
   * Shared by both list queries; the finally closes the cursor and releases the pooled query even
   * when mapping throws.
   */
  private List<PrismLogData> readItems(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLogDetail = _cursor.getColumnIndexOrThrow("log_detail");
      final List<PrismLogData> _result = new ArrayList<PrismLogData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PrismLogData _item;
        final Long _tmpId;
        // A NULL id stays null instead of being read as 0 by getLong.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpLog_detail;
        _tmpLog_detail = _cursor.getString(_cursorIndexOfLogDetail);
        _item = new PrismLogData(_tmpId,_tmpLog_detail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long queryItemCount() {
    // count(*) yields one row even for an empty table, so the 0 fallback below covers only a
    // cursor with no row.
    final String _sql = "select count(*) from tb_prism_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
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
}
