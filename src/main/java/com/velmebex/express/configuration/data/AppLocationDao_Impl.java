/*
 * Maps AppLocation objects (latitude, longitude, upload date and id) to rows of tb_app_location
 * and back. Inserts and deletes run through prebuilt adapters, each inside its own transaction, so
 * a failing batch leaves the table unchanged. queryItems reads every row through a pooled query
 * whose cursor and query are freed in a finally block.
 */
package com.velmebex.express.configuration.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AppLocationDao_Impl implements AppLocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppLocation> __insertionAdapterOfAppLocation;

  /**
   * Deletes by id alone; the other fields of the passed object play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter<AppLocation> __deletionAdapterOfAppLocation;

  public AppLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppLocation = new EntityInsertionAdapter<AppLocation>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tb_app_location`(`lat`,`lng`,`upload_date`,`id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppLocation value) {
        // lat, lng and upload_date are primitives and are always bound; only id can be null, in
        // which case NULL is bound at position 4.
        stmt.bindDouble(1, value.getLat());
        stmt.bindDouble(2, value.getLng());
        stmt.bindLong(3, value.getUpload_date());
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
      }
    };
    this.__deletionAdapterOfAppLocation = new EntityDeletionOrUpdateAdapter<AppLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tb_app_location` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppLocation value) {
        // A null id binds NULL, and id = NULL never matches, so such an item deletes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public void addItem(final AppLocation item) {
    // Uses the same transaction pattern as addItems for a single row, so a constraint clash under
    // OR ABORT throws and rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppLocation.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addItems(final List<AppLocation> items) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppLocation.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable(final List<AppLocation> items) {
    __db.beginTransaction();
    try {
      // Only rows whose id equals the id of one of the passed items are removed, with one DELETE
      // each. Rows not in the list stay, and an empty list deletes nothing.
      __deletionAdapterOfAppLocation.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppLocation> queryItems() {
    final String _sql = "select * from tb_app_location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfUploadDate = _cursor.getColumnIndexOrThrow("upload_date");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // The list is presized to the row count; an empty table gives an empty list.
      final List<AppLocation> _result = new ArrayList<AppLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppLocation _item;
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final long _tmpUpload_date;
        _tmpUpload_date = _cursor.getLong(_cursorIndexOfUploadDate);
        final Integer _tmpId;
        // id is checked with isNull because getInt would turn NULL into 0; the other columns are
        // read directly as primitives.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item = new AppLocation(_tmpLat,_tmpLng,_tmpUpload_date,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
