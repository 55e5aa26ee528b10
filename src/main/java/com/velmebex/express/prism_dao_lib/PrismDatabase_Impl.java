/*
 * Builds the SQLite store behind PrismDatabase. createOpenHelper gives Room an open callback that
 * creates tb_prism_log and the room_master_table row, and that checks the table's shape after a
 * migration. On each open, the callback records the database and starts invalidation tracking
 * before running registered callbacks. The invalidation tracker watches tb_prism_log,
 * clearAllTables empties it, and prismLogDao returns one shared PrismLogDao_Impl bound to this
 * database.
 */
package com.velmebex.express.prism_dao_lib;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.velmebex.express.log.PrismLogDao;
import com.velmebex.express.log.PrismLogDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database over tb_prism_log (written in the form Room generates; Room.databaseBuilder finds
 * it by the name PrismDatabase_Impl). The DAO is created lazily, once.
 */
@SuppressWarnings("unchecked")
public final class PrismDatabase_Impl extends PrismDatabase {
  /**
   * Volatile, so a DAO built under the lock in prismLogDao is fully visible to threads that read
   * it without the lock.
   */
  private volatile PrismLogDao _prismLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1. RoomOpenHelper compares the two strings after the delegate with
    // room_master_table on open; the first is the one written when the tables are created.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_prism_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `log_detail` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6a1c7c3f5e0b9d4a2f8e1b7c0d3a5e92')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tb_prism_log`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // The tracker is set up before user callbacks run, so an onOpen callback can already rely
        // on it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTbPrismLog = new HashMap<String, TableInfo.Column>(2);
        _columnsTbPrismLog.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTbPrismLog.put("log_detail", new TableInfo.Column("log_detail", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbPrismLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbPrismLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbPrismLog = new TableInfo("tb_prism_log", _columnsTbPrismLog, _foreignKeysTbPrismLog, _indicesTbPrismLog);
        final TableInfo _existingTbPrismLog = TableInfo.read(_db, "tb_prism_log");
        // Any difference in columns, types, nullability or primary key between the expected and
        // actual table stops the open with this exception.
        if (! _infoTbPrismLog.equals(_existingTbPrismLog)) {
          throw new IllegalStateException("Migration didn't properly handle tb_prism_log(com.velmebex.express.log.PrismLogData).\n"
                  + " Expected:\n" + _infoTbPrismLog + "\n"
                  + " Found:\n" + _existingTbPrismLog);
        }
      }
    }, "6a1c7c3f5e0b9d4a2f8e1b7c0d3a5e92", "b3e8f2a61c9d04e7a5f1c8b2d6e0a4f3");
    final SupportSQLiteOpenHelper.Configuration _sqCfg = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqCfg);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "tb_prism_log");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete and VACUUM below run synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_prism_log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete is committed, a full WAL checkpoint and VACUUM shrink the file. VACUUM is
      // skipped while an outer transaction is still open, because SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PrismLogDao prismLogDao() {
    // Fast path without locking. The synchronized block checks again, so two first callers still
    // get one instance.
    if (_prismLogDao != null) {
      return _prismLogDao;
    } else {
      synchronized(this) {
        if(_prismLogDao == null) {
          _prismLogDao = new PrismLogDao_Impl(this);
        }
        return _prismLogDao;
      }
    }
  }
}
