/*
 * Stores and looks up tb_config rows as ConfigItemRaw objects on the RoomDatabase passed to the
 * constructor. Writes go through one insert adapter and one shared delete statement, both built
 * once in the constructor. insertAll and clearAll each run in a transaction, so a batch or a wipe
 * either completes fully or not at all. The three select methods differ only in how many filters
 * they bind (category only, plus type, plus s_type) and share the same cursor-to-object mapping.
 * queryItem returns the row count.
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
public final class ConfigItemDaoImpl implements ConfigItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConfigItemRaw> __insertionAdapterOfConfigItemRaw;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ConfigItemDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles its insert statement once and reuses it for each element of the list
    // passed to insert.
    this.__insertionAdapterOfConfigItemRaw = new EntityInsertionAdapter<ConfigItemRaw>(__db) {
      @Override
      public String createQuery() {
        // There are nine placeholders in column order, and bind fills positions 1 to 9 to match.
        // Adding a column means changing both this list and every bind index below.
        return "INSERT OR ABORT INTO `tb_config`(`raw_id`,`id`,`category_key`,`isSelect`,`type`,`s_type`,`remark`,`zh`,`th`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigItemRaw value) {
        // A null raw_id binds NULL, which lets the INTEGER PRIMARY KEY AUTOINCREMENT column assign
        // the next id. A non-null raw_id that already exists makes OR ABORT fail the whole
        // insertAll batch.
        if (value.getRaw_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRaw_id());
        }
        stmt.bindLong(2, value.getId());
        // category_key is declared NOT NULL, so a null value here makes the insert fail with a
        // constraint error rather than store a row without a key.
        if (value.getCategory_key() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategory_key());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0 and read back as true for any non-zero value.
        _tmp = value.isSelect() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // type and s_type are nullable Integers, and SQL NULL is kept distinct from 0.
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getType());
        }
        if (value.getS_type() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getS_type());
        }
        if (value.getRemark() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemark());
        }
        if (value.getZh() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getZh());
        }
        if (value.getTh() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTh());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_config";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<ConfigItemRaw> results) {
    // If any row in the list fails, endTransaction runs without setTransactionSuccessful, and
    // every row of this call is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigItemRaw.insert(results);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ConfigItemRaw> queryByKey(String key) {
    final String _sql = "select * from tb_config where category_key=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null key the clause category_key = NULL matches nothing, so the method returns an
    // empty list.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if the result has no column of that name.
      final int _cursorIndexOfRawId = _cursor.getColumnIndexOrThrow("raw_id");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCategoryKey = _cursor.getColumnIndexOrThrow("category_key");
      final int _cursorIndexOfIsSelect = _cursor.getColumnIndexOrThrow("isSelect");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSType = _cursor.getColumnIndexOrThrow("s_type");
      final int _cursorIndexOfRemark = _cursor.getColumnIndexOrThrow("remark");
      final int _cursorIndexOfZh = _cursor.getColumnIndexOrThrow("zh");
      final int _cursorIndexOfTh = _cursor.getColumnIndexOrThrow("th");
      // The list is sized to the cursor's row count, so an empty match returns an empty list and
      // never null.
      final List<ConfigItemRaw> _result = new ArrayList<ConfigItemRaw>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfigItemRaw _item;
        final Long _tmpRaw_id;
        // raw_id, type and s_type are checked with isNull first, so a NULL column becomes a null
        // object instead of a number read through getLong or getInt.
        if (_cursor.isNull(_cursorIndexOfRawId)) {
          _tmpRaw_id = null;
        } else {
          _tmpRaw_id = _cursor.getLong(_cursorIndexOfRawId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpCategory_key;
        _tmpCategory_key = _cursor.getString(_cursorIndexOfCategoryKey);
        final boolean _tmpIsSelect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Integer _tmpS_type;
        if (_cursor.isNull(_cursorIndexOfSType)) {
          _tmpS_type = null;
        } else {
          _tmpS_type = _cursor.getInt(_cursorIndexOfSType);
        }
        final String _tmpRemark;
        _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        final String _tmpZh;
        _tmpZh = _cursor.getString(_cursorIndexOfZh);
        final String _tmpTh;
        _tmpTh = _cursor.getString(_cursorIndexOfTh);
        // The constructor arguments follow the column order of the insert. The same call appears
        // in queryByType and queryByStype, so a change to ConfigItemRaw must be made in all three.
        _item = new ConfigItemRaw(_tmpRaw_id,_tmpId,_tmpCategory_key,_tmpIsSelect,_tmpType,_tmpS_type,_tmpRemark,_tmpZh,_tmpTh);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ConfigItemRaw> queryByType(String key, int type) {
    // Rows whose type is NULL never match, because type = ? with a bound integer is not true for
    // NULL. For example, key "a" and type 2 return only rows with category_key 'a' and type
    // exactly 2.
    final String _sql = "select * from tb_config where category_key=? and type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    // Placeholders are numbered from 1, so the int type goes to the second slot after the key.
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRawId = _cursor.getColumnIndexOrThrow("raw_id");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCategoryKey = _cursor.getColumnIndexOrThrow("category_key");
      final int _cursorIndexOfIsSelect = _cursor.getColumnIndexOrThrow("isSelect");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSType = _cursor.getColumnIndexOrThrow("s_type");
      final int _cursorIndexOfRemark = _cursor.getColumnIndexOrThrow("remark");
      final int _cursorIndexOfZh = _cursor.getColumnIndexOrThrow("zh");
      final int _cursorIndexOfTh = _cursor.getColumnIndexOrThrow("th");
      final List<ConfigItemRaw> _result = new ArrayList<ConfigItemRaw>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfigItemRaw _item;
        final Long _tmpRaw_id;
        if (_cursor.isNull(_cursorIndexOfRawId)) {
          _tmpRaw_id = null;
        } else {
          _tmpRaw_id = _cursor.getLong(_cursorIndexOfRawId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpCategory_key;
        _tmpCategory_key = _cursor.getString(_cursorIndexOfCategoryKey);
        final boolean _tmpIsSelect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Integer _tmpS_type;
        if (_cursor.isNull(_cursorIndexOfSType)) {
          _tmpS_type = null;
        } else {
          _tmpS_type = _cursor.getInt(_cursorIndexOfSType);
        }
        final String _tmpRemark;
        _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        final String _tmpZh;
        _tmpZh = _cursor.getString(_cursorIndexOfZh);
        final String _tmpTh;
        _tmpTh = _cursor.getString(_cursorIndexOfTh);
        _item = new ConfigItemRaw(_tmpRaw_id,_tmpId,_tmpCategory_key,_tmpIsSelect,_tmpType,_tmpS_type,_tmpRemark,_tmpZh,_tmpTh);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ConfigItemRaw> queryByStype(String key, int type, int stype) {
    // All three conditions must hold, so a row whose s_type is NULL is excluded whatever stype is
    // passed.
    final String _sql = "select * from tb_config where category_key=? and type = ? and s_type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stype);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRawId = _cursor.getColumnIndexOrThrow("raw_id");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCategoryKey = _cursor.getColumnIndexOrThrow("category_key");
      final int _cursorIndexOfIsSelect = _cursor.getColumnIndexOrThrow("isSelect");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSType = _cursor.getColumnIndexOrThrow("s_type");
      final int _cursorIndexOfRemark = _cursor.getColumnIndexOrThrow("remark");
      final int _cursorIndexOfZh = _cursor.getColumnIndexOrThrow("zh");
      final int _cursorIndexOfTh = _cursor.getColumnIndexOrThrow("th");
      final List<ConfigItemRaw> _result = new ArrayList<ConfigItemRaw>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfigItemRaw _item;
        final Long _tmpRaw_id;
        if (_cursor.isNull(_cursorIndexOfRawId)) {
          _tmpRaw_id = null;
        } else {
          _tmpRaw_id = _cursor.getLong(_cursorIndexOfRawId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpCategory_key;
        _tmpCategory_key = _cursor.getString(_cursorIndexOfCategoryKey);
        final boolean _tmpIsSelect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Integer _tmpS_type;
        if (_cursor.isNull(_cursorIndexOfSType)) {
          _tmpS_type = null;
        } else {
          _tmpS_type = _cursor.getInt(_cursorIndexOfSType);
        }
        final String _tmpRemark;
        _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        final String _tmpZh;
        _tmpZh = _cursor.getString(_cursorIndexOfZh);
        final String _tmpTh;
        _tmpTh = _cursor.getString(_cursorIndexOfTh);
        _item = new ConfigItemRaw(_tmpRaw_id,_tmpId,_tmpCategory_key,_tmpIsSelect,_tmpType,_tmpS_type,_tmpRemark,_tmpZh,_tmpTh);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long queryItem() {
    // count(*) covers the whole table and ignores category_key.
    final String _sql = "select count(*) from tb_config";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // count(*) without grouping yields one row, so the 0 branch only guards against an empty
      // cursor.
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
  public void clearAll() {
    // The delete statement is shared across calls and returned in finally, and the transaction
    // makes the wipe all-or-nothing. raw_id values already handed out by AUTOINCREMENT are not
    // reused after this delete.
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
