/*
 * Reads and writes key/value rows of the sys_configuration table through the RoomDatabase given to
 * the constructor. The constructor builds one insert adapter and one shared delete statement that
 * every call reuses. insertAll and clearAll each run inside a transaction, while queryString runs
 * a single bound select and maps each row into a CfgData.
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

@SuppressWarnings("unchecked")
public final class CfgDaoImpl implements ConfigurationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CfgData> __insertionAdapterOfCfgData;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public CfgDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCfgData = new EntityInsertionAdapter<CfgData>(__db) {
      @Override
      public String createQuery() {
        // cfg_key is the table's primary key, so a duplicate key aborts the statement. Because
        // insertAll wraps the batch in one transaction, three rows whose second repeats a stored
        // key leave none of the three saved.
        return "INSERT OR ABORT INTO `sys_configuration`(`cfg_key`,`cfg_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CfgData value) {
        if (value.getCfg_key() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCfg_key());
        }
        if (value.getCfg_value() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCfg_value());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from sys_configuration";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<CfgData> results) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCfgData.insert(results);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CfgData> queryString(String key) {
    final String _sql = "select * from sys_configuration where cfg_key=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds SQL NULL, and cfg_key = NULL is never true, so the result is then an empty
    // list. Otherwise at most one row matches, since cfg_key is the primary key.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCfgKey = _cursor.getColumnIndexOrThrow("cfg_key");
      final int _cursorIndexOfCfgValue = _cursor.getColumnIndexOrThrow("cfg_value");
      final List<CfgData> _result = new ArrayList<CfgData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CfgData _item;
        final String _tmpCfg_key;
        _tmpCfg_key = _cursor.getString(_cursorIndexOfCfgKey);
        final String _tmpCfg_value;
        _tmpCfg_value = _cursor.getString(_cursorIndexOfCfgValue);
        _item = new CfgData(_tmpCfg_key,_tmpCfg_value);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearAll() {
    // The shared statement is handed back in the finally block so that later clearAll calls can
    // reuse it, even when the delete throws.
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
}
