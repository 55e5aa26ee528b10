/*
 * Builds the SQLite open helper for a three-table database and hands out one DAO of each kind
 * bound to it. On first open, createAllTables makes tb_config, tb_material, sys_configuration and
 * room_master_table. When a version change runs a migration, validateMigration compares each table
 * with its expected shape and throws on a mismatch. onOpen stores the database and starts the
 * invalidation tracker, which watches the same three tables. The DAO getters create their
 * implementations lazily, and clearAllTables empties all three tables in one transaction.
 */
package com.velmebex.express.static_resource_lib;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class StaticResourceDatabase_Impl extends StaticResourceDatabase {
  /**
   * The three DAO fields are volatile so that the unsynchronized first check in each getter sees a
   * fully built instance published by another thread.
   */
  private volatile ConfigItemDao _configItemDao;

  private volatile MaterialDao _materialDao;

  private volatile ConfigurationDao _configurationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 2 is the schema version. The first string after the delegate is the identity hash that
    // createAllTables also writes into room_master_table, and RoomOpenHelper compares the stored
    // value with it on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // tb_config lets raw_id be NULL on insert so that AUTOINCREMENT assigns it, while
        // category_key is NOT NULL. IF NOT EXISTS makes these statements harmless on a database
        // that already has the tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_config` (`raw_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER NOT NULL, `category_key` TEXT NOT NULL, `isSelect` INTEGER NOT NULL, `type` INTEGER, `s_type` INTEGER, `remark` TEXT, `zh` TEXT, `th` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_material` (`materialId` INTEGER NOT NULL, `materialText` TEXT NOT NULL, `materialSize` TEXT NOT NULL, `materialPrice` INTEGER NOT NULL, `materialNumber` INTEGER NOT NULL, `isChecked` INTEGER NOT NULL, `zh` TEXT NOT NULL, `th` TEXT NOT NULL, `raw_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sys_configuration` (`cfg_key` TEXT NOT NULL, `cfg_value` TEXT NOT NULL, PRIMARY KEY(`cfg_key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with id 42 records the identity hash, and INSERT OR REPLACE keeps exactly one
        // such row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"409fecf34db6269c86e7370cc7cda818\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three data tables are dropped. room_master_table stays, so the next
        // createAllTables can rewrite its row.
        _db.execSQL("DROP TABLE IF EXISTS `tb_config`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_material`");
        _db.execSQL("DROP TABLE IF EXISTS `sys_configuration`");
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
        // mDatabase is set and the tracker initialised before any registered callback's onOpen
        // runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column takes a name, an affinity, a not-null flag and a primary-key position, where
        // 1 marks the single key column and 0 a plain column. A change to the create statements
        // above must be copied here, or every migrated database will throw.
        final HashMap<String, TableInfo.Column> _columnsTbConfig = new HashMap<String, TableInfo.Column>(9);
        _columnsTbConfig.put("raw_id", new TableInfo.Column("raw_id", "INTEGER", false, 1));
        _columnsTbConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsTbConfig.put("category_key", new TableInfo.Column("category_key", "TEXT", true, 0));
        _columnsTbConfig.put("isSelect", new TableInfo.Column("isSelect", "INTEGER", true, 0));
        _columnsTbConfig.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        _columnsTbConfig.put("s_type", new TableInfo.Column("s_type", "INTEGER", false, 0));
        _columnsTbConfig.put("remark", new TableInfo.Column("remark", "TEXT", false, 0));
        _columnsTbConfig.put("zh", new TableInfo.Column("zh", "TEXT", false, 0));
        _columnsTbConfig.put("th", new TableInfo.Column("th", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbConfig = new TableInfo("tb_config", _columnsTbConfig, _foreignKeysTbConfig, _indicesTbConfig);
        final TableInfo _existingTbConfig = TableInfo.read(_db, "tb_config");
        // TableInfo.read describes the live table. Any difference in columns, types, nullability
        // or key makes opening fail, with both descriptions in the message.
        if (! _infoTbConfig.equals(_existingTbConfig)) {
          throw new IllegalStateException("Migration didn't properly handle tb_config(com.velmebex.express.static_resource_lib.ConfigItemRaw).\n"
                  + " Expected:\n" + _infoTbConfig + "\n"
                  + " Found:\n" + _existingTbConfig);
        }
        final HashMap<String, TableInfo.Column> _columnsTbMaterial = new HashMap<String, TableInfo.Column>(9);
        _columnsTbMaterial.put("materialId", new TableInfo.Column("materialId", "INTEGER", true, 0));
        _columnsTbMaterial.put("materialText", new TableInfo.Column("materialText", "TEXT", true, 0));
        _columnsTbMaterial.put("materialSize", new TableInfo.Column("materialSize", "TEXT", true, 0));
        _columnsTbMaterial.put("materialPrice", new TableInfo.Column("materialPrice", "INTEGER", true, 0));
        _columnsTbMaterial.put("materialNumber", new TableInfo.Column("materialNumber", "INTEGER", true, 0));
        _columnsTbMaterial.put("isChecked", new TableInfo.Column("isChecked", "INTEGER", true, 0));
        _columnsTbMaterial.put("zh", new TableInfo.Column("zh", "TEXT", true, 0));
        _columnsTbMaterial.put("th", new TableInfo.Column("th", "TEXT", true, 0));
        // Unlike tb_config, tb_material declares raw_id NOT NULL, so its expected column has the
        // not-null flag set.
        _columnsTbMaterial.put("raw_id", new TableInfo.Column("raw_id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbMaterial = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbMaterial = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbMaterial = new TableInfo("tb_material", _columnsTbMaterial, _foreignKeysTbMaterial, _indicesTbMaterial);
        final TableInfo _existingTbMaterial = TableInfo.read(_db, "tb_material");
        if (! _infoTbMaterial.equals(_existingTbMaterial)) {
          throw new IllegalStateException("Migration didn't properly handle tb_material(com.velmebex.express.static_resource_lib.MaterialData).\n"
                  + " Expected:\n" + _infoTbMaterial + "\n"
                  + " Found:\n" + _existingTbMaterial);
        }
        final HashMap<String, TableInfo.Column> _columnsSysConfiguration = new HashMap<String, TableInfo.Column>(2);
        _columnsSysConfiguration.put("cfg_key", new TableInfo.Column("cfg_key", "TEXT", true, 1));
        _columnsSysConfiguration.put("cfg_value", new TableInfo.Column("cfg_value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSysConfiguration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSysConfiguration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSysConfiguration = new TableInfo("sys_configuration", _columnsSysConfiguration, _foreignKeysSysConfiguration, _indicesSysConfiguration);
        final TableInfo _existingSysConfiguration = TableInfo.read(_db, "sys_configuration");
        if (! _infoSysConfiguration.equals(_existingSysConfiguration)) {
          throw new IllegalStateException("Migration didn't properly handle sys_configuration(com.velmebex.express.static_resource_lib.CfgData).\n"
                  + " Expected:\n" + _infoSysConfiguration + "\n"
                  + " Found:\n" + _existingSysConfiguration);
        }
      }
    }, "409fecf34db6269c86e7370cc7cda818", "8387457a33fd652438230c08fde20e68");
    final SupportSQLiteOpenHelper.Configuration _sqCfg = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the actual helper, so the database name and
    // callback set above are what it opens with.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqCfg);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Listing a table here is what lets changes to it trigger observers. A new table must be added
    // both here and in clearAllTables.
    return new InvalidationTracker(this, "tb_config","tb_material","sys_configuration");
  }

  @Override
  public void clearAllTables() {
    // Calling this on the main thread throws unless the configuration allows it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_config`");
      _db.execSQL("DELETE FROM `tb_material`");
      _db.execSQL("DELETE FROM `sys_configuration`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint is forced. VACUUM runs only when no
      // outer transaction is still open, since SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConfigItemDao configItemDao() {
    // Double-checked locking: the fast path avoids locking once the DAO exists, and the check
    // inside synchronized ensures that two racing threads get the same single instance.
    if (_configItemDao != null) {
      return _configItemDao;
    } else {
      synchronized(this) {
        if(_configItemDao == null) {
          _configItemDao = new ConfigItemDaoImpl(this);
        }
        return _configItemDao;
      }
    }
  }

  @Override
  public MaterialDao materialDao() {
    if (_materialDao != null) {
      return _materialDao;
    } else {
      synchronized(this) {
        if(_materialDao == null) {
          _materialDao = new MaterialDaoImpl(this);
        }
        return _materialDao;
      }
    }
  }

  @Override
  public ConfigurationDao configurationDao() {
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new CfgDaoImpl(this);
        }
        return _configurationDao;
      }
    }
  }
}
