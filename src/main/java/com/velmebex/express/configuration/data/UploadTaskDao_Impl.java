/*
 * Keeps a table of upload task records (tb_upload_task) behind a Room database handle. It can
 * insert one task, delete all tasks, delete the tasks with a given uniqueWorkName, read every
 * task, or read at most ten. The constructor prepares the insert adapter and two delete statements
 * once. Every write is wrapped in a begin/successful/end transaction so a failure rolls it back.
 * Both reads map the same eight columns, in the same way, into UploadTaskItem objects and release
 * the cursor and query in finally.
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

public final class UploadTaskDao_Impl implements UploadTaskDao {
  private final RoomDatabase __db;

  /**
   * Binds the eight fields in the column order given in the INSERT, placeholders 1 to 8. INSERT OR
   * ABORT throws on a constraint violation instead of overwriting an existing row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUploadTaskItem;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * A parameterised DELETE, so the work name is bound as a value and never spliced into the SQL
   * text.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearItem;

  public UploadTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadTaskItem = new EntityInsertionAdapter<UploadTaskItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tb_upload_task`(`uniqueWorkName`,`imagePathList`,`taskUserName`,`taskParcelNo`,`pastImageKey`,`errorMsg`,`taskType`,`id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadTaskItem value) {
        if (value.getUniqueWorkName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUniqueWorkName());
        }
        if (value.getImagePathList() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImagePathList());
        }
        if (value.getTaskUserName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTaskUserName());
        }
        if (value.getTaskParcelNo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTaskParcelNo());
        }
        if (value.getPastImageKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPastImageKey());
        }
        if (value.getErrorMsg() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getErrorMsg());
        }
        // taskType has no null branch; it is read back with getInt into a plain int, so it is
        // always stored as a number.
        stmt.bindLong(7, value.getTaskType());
        // A null id is stored as SQL NULL, and the readers turn it back into a null Integer.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_upload_task";
        return _query;
      }
    };
    this.__preparedStmtOfClearItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_upload_task where uniqueWorkName = ?";
        return _query;
      }
    };
  }

  @Override
  public void addItem(final UploadTaskItem item) {
    __db.beginTransaction();
    try {
      // Throwing here skips setTransactionSuccessful, so endTransaction discards the insert.
      __insertionAdapterOfUploadTaskItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // Acquired before the transaction begins and released in finally after it ends, so the pooled
    // statement is returned even if the delete throws.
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
  public void clearItem(final String uniqueWorkName) {
    // The statement is taken from the pool before binding and returned in finally after the
    // transaction closes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearItem.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding NULL makes the condition "uniqueWorkName = NULL", which never matches, so a null
      // name deletes nothing.
      if (uniqueWorkName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, uniqueWorkName);
      }
      // Removes every row with that name, whether none, one or several; the returned row count is
      // ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearItem.release(_stmt);
    }
  }

  @Override
  public List<UploadTaskItem> queryAllItems() {
    final String _sql = "select * from tb_upload_task";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // With no ORDER BY, rows come back in whatever order SQLite scans them; an empty table gives
    // an empty list.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUniqueWorkName = _cursor.getColumnIndexOrThrow("uniqueWorkName");
      final int _cursorIndexOfImagePathList = _cursor.getColumnIndexOrThrow("imagePathList");
      final int _cursorIndexOfTaskUserName = _cursor.getColumnIndexOrThrow("taskUserName");
      final int _cursorIndexOfTaskParcelNo = _cursor.getColumnIndexOrThrow("taskParcelNo");
      final int _cursorIndexOfPastImageKey = _cursor.getColumnIndexOrThrow("pastImageKey");
      final int _cursorIndexOfErrorMsg = _cursor.getColumnIndexOrThrow("errorMsg");
      final int _cursorIndexOfTaskType = _cursor.getColumnIndexOrThrow("taskType");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // getCount only sets the starting capacity of the list.
      final List<UploadTaskItem> _result = new ArrayList<UploadTaskItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadTaskItem _item;
        final String _tmpUniqueWorkName;
        _tmpUniqueWorkName = _cursor.getString(_cursorIndexOfUniqueWorkName);
        final String _tmpImagePathList;
        _tmpImagePathList = _cursor.getString(_cursorIndexOfImagePathList);
        final String _tmpTaskUserName;
        _tmpTaskUserName = _cursor.getString(_cursorIndexOfTaskUserName);
        final String _tmpTaskParcelNo;
        _tmpTaskParcelNo = _cursor.getString(_cursorIndexOfTaskParcelNo);
        final String _tmpPastImageKey;
        _tmpPastImageKey = _cursor.getString(_cursorIndexOfPastImageKey);
        final String _tmpErrorMsg;
        _tmpErrorMsg = _cursor.getString(_cursorIndexOfErrorMsg);
        final int _tmpTaskType;
        _tmpTaskType = _cursor.getInt(_cursorIndexOfTaskType);
        final Integer _tmpId;
        // Checked with isNull so a NULL id becomes null rather than the number getInt would give.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new UploadTaskItem(_tmpUniqueWorkName,_tmpImagePathList,_tmpTaskUserName,_tmpTaskParcelNo,_tmpPastImageKey,_tmpErrorMsg,_tmpTaskType,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UploadTaskItem> queryTen() {
    // LIMIT 10 with no ORDER BY returns up to ten rows. Which ten is not fixed, and a table with
    // fewer rows returns them all.
    final String _sql = "select * from tb_upload_task limit 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUniqueWorkName = _cursor.getColumnIndexOrThrow("uniqueWorkName");
      final int _cursorIndexOfImagePathList = _cursor.getColumnIndexOrThrow("imagePathList");
      final int _cursorIndexOfTaskUserName = _cursor.getColumnIndexOrThrow("taskUserName");
      final int _cursorIndexOfTaskParcelNo = _cursor.getColumnIndexOrThrow("taskParcelNo");
      final int _cursorIndexOfPastImageKey = _cursor.getColumnIndexOrThrow("pastImageKey");
      final int _cursorIndexOfErrorMsg = _cursor.getColumnIndexOrThrow("errorMsg");
      final int _cursorIndexOfTaskType = _cursor.getColumnIndexOrThrow("taskType");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // Holds at most ten items, because the query limits the rows.
      final List<UploadTaskItem> _result = new ArrayList<UploadTaskItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadTaskItem _item;
        final String _tmpUniqueWorkName;
        _tmpUniqueWorkName = _cursor.getString(_cursorIndexOfUniqueWorkName);
        final String _tmpImagePathList;
        _tmpImagePathList = _cursor.getString(_cursorIndexOfImagePathList);
        final String _tmpTaskUserName;
        _tmpTaskUserName = _cursor.getString(_cursorIndexOfTaskUserName);
        final String _tmpTaskParcelNo;
        _tmpTaskParcelNo = _cursor.getString(_cursorIndexOfTaskParcelNo);
        final String _tmpPastImageKey;
        _tmpPastImageKey = _cursor.getString(_cursorIndexOfPastImageKey);
        final String _tmpErrorMsg;
        _tmpErrorMsg = _cursor.getString(_cursorIndexOfErrorMsg);
        final int _tmpTaskType;
        _tmpTaskType = _cursor.getInt(_cursorIndexOfTaskType);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new UploadTaskItem(_tmpUniqueWorkName,_tmpImagePathList,_tmpTaskUserName,_tmpTaskParcelNo,_tmpPastImageKey,_tmpErrorMsg,_tmpTaskType,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
