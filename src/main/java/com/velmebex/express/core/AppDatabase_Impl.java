/*
 * Backs the app's Room database with nine SQLite tables and hands out one data-access object per
 * group of tables. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and checks
 * those tables, and whose onOpen records the open connection and starts change tracking before
 * user callbacks run. The DDL, the drop list, the validation blocks, the invalidation tracker's
 * table list and clearAllTables each name the same nine tables, so a table change must touch all
 * five. Each DAO getter builds its implementation lazily, at most once, under this object's lock,
 * and caches it in a volatile field.
 */
package com.velmebex.express.core;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import com.velmebex.express.configuration.data.AddressDao;
import com.velmebex.express.configuration.data.AddressDao_Impl;
import com.velmebex.express.configuration.data.AppLocationDao;
import com.velmebex.express.configuration.data.AppLocationDao_Impl;
import com.velmebex.express.configuration.data.ContactsDao;
import com.velmebex.express.configuration.data.ContactsDao_Impl;
import com.velmebex.express.configuration.data.MessageDao;
import com.velmebex.express.configuration.data.MessageDao_Impl;
import com.velmebex.express.configuration.data.PackTaskDao;
import com.velmebex.express.configuration.data.PackTaskDao_Impl;
import com.velmebex.express.configuration.data.PackageOperateDao;
import com.velmebex.express.configuration.data.PackageOperateDao_Impl;
import com.velmebex.express.configuration.data.SpeedPostCodeDao;
import com.velmebex.express.configuration.data.SpeedPostCodeDao_Impl;
import com.velmebex.express.configuration.data.UploadTaskDao;
import com.velmebex.express.configuration.data.UploadTaskDao_Impl;
import com.velmebex.express.pack.data.PackAddressDao;
import com.velmebex.express.pack.data.PackAddressDao_Impl;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements the DAO accessors and lifecycle hooks that AppDatabase leaves abstract; an instance
 * owns one open helper and holds at most one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Null until addressDao() first runs; volatile so a thread that reads it outside the lock sees a
  // fully constructed object.
  private volatile AddressDao _addressDao;

  // Filled lazily by uploadTaskDao(), with the same volatile read outside the lock.
  private volatile UploadTaskDao _uploadTaskDao;

  // Filled lazily by packTaskDao().
  private volatile PackTaskDao _packTaskDao;

  // Filled lazily by appLocationDao().
  private volatile AppLocationDao _appLocationDao;

  // Filled lazily by packageOperateDao().
  private volatile PackageOperateDao _packageOperateDao;

  // Filled lazily by speedPostcodeDao().
  private volatile SpeedPostCodeDao _speedPostCodeDao;

  // Filled lazily by flashContactsDao().
  private volatile ContactsDao _contactsDao;

  // Filled lazily by messageDao().
  private volatile MessageDao _messageDao;

  // Filled lazily by packAddressDao().
  private volatile PackAddressDao _packAddressDao;

  // Builds the open helper that every connection to this database goes through, using the context,
  // file name and helper factory carried by the configuration.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 16 is the schema version. When the file on disk reports a lower version, RoomOpenHelper
    // runs the configured migrations and then validateMigration. On open it also compares the hash
    // stored in room_master_table with the two strings passed after this delegate (current and
    // legacy) and refuses to open on a mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(16) {
      // Runs on a brand-new database file, before onCreate.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run over a file that already holds some of these tables without
        // failing, though it never changes their columns. An id declared INTEGER PRIMARY KEY
        // AUTOINCREMENT is the rowid alias: a row inserted with a null id gets the next id, and
        // ids of deleted rows are not reused.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_address` (`country_name` TEXT NOT NULL, `country_code` TEXT NOT NULL, `province_name` TEXT NOT NULL, `province_code` TEXT NOT NULL, `city_name` TEXT NOT NULL, `city_code` TEXT NOT NULL, `district_name` TEXT NOT NULL, `district_code` TEXT NOT NULL, `postal_code` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_upload_task` (`uniqueWorkName` TEXT NOT NULL, `imagePathList` TEXT NOT NULL, `taskUserName` TEXT NOT NULL, `taskParcelNo` TEXT NOT NULL, `pastImageKey` TEXT, `errorMsg` TEXT, `taskType` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_pack_record` (`packId` TEXT NOT NULL, `courierId` TEXT NOT NULL, `storeName` TEXT NOT NULL, `storeId` TEXT NOT NULL, `storeAbbreviation` TEXT NOT NULL, `parcelList` TEXT NOT NULL, `expirationDate` INTEGER NOT NULL, `sortingPackId` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_app_location` (`lat` REAL NOT NULL, `lng` REAL NOT NULL, `upload_date` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_package_operate_record` (`packageId` TEXT NOT NULL, `packageType` INTEGER NOT NULL, `directionItem` TEXT, `packageStoreInfo` TEXT, `parcelList` TEXT NOT NULL, `expirationDate` INTEGER NOT NULL, `courierId` TEXT NOT NULL, `sortingPackId` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_speed_post_code` (`zone` TEXT NOT NULL, `postal_code` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // Here id sits in the middle of the column list. Column order does not matter to
        // validation, which matches columns by name through a map.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_flash_call_log` (`number` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `diabolo_duration` INTEGER NOT NULL, `type` INTEGER NOT NULL, `staff_info_id` INTEGER, `position_category` INTEGER, `pno` TEXT, `start_date` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `ticket_id` INTEGER, `ticket_type` INTEGER, `hangup_type` INTEGER)");
        // tb_message has no surrogate id; msg_id is the primary key, so a second row with the same
        // msg_id conflicts, and the conflict rule of the inserting statement decides the outcome.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_message` (`read_state` TEXT NOT NULL, `msg_id` TEXT NOT NULL, `title` TEXT NOT NULL, `push_time` TEXT NOT NULL, `top_state` INTEGER NOT NULL, `category` TEXT NOT NULL, `update_state` TEXT NOT NULL, PRIMARY KEY(`msg_id`))");
        // Only sk and sd are NOT NULL; the tb_pack_address validation block mirrors exactly this
        // split.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_pack_address` (`sk` TEXT NOT NULL, `sd` TEXT NOT NULL, `sn` TEXT, `sc` TEXT, `hc` TEXT, `hn` TEXT, `sm` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // Holds a single row that stores the schema identity hash RoomOpenHelper checks when the
        // file is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keyed on id 42 means running createAllTables again, for example after
        // a destructive drop, overwrites the one row instead of adding a second. The hash is the
        // same string passed to RoomOpenHelper as the identity hash below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"03a3fe00a5d5ef6e2273128d0cb45945\")");
      }

      // Used when Room falls back to destructive migration. room_master_table is not dropped;
      // createAllTables rewrites its row afterwards.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS keeps the drop from failing when a table was never created, such as an older
        // file that lacks a newer table.
        _db.execSQL("DROP TABLE IF EXISTS `tb_address`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_upload_task`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_pack_record`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_app_location`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_package_operate_record`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_speed_post_code`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_flash_call_log`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_message`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_pack_address`");
      }

      // Runs only for a newly created file, after createAllTables. mCallbacks stays null when no
      // callbacks were added to the builder, hence the check.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          // Callbacks are notified in the order they were registered.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records this connection as RoomDatabase's open database before the tracker setup and
        // callbacks below use it.
        mDatabase = _db;
        // Sets up table-change tracking on this connection for the tables listed in
        // createInvalidationTracker. It runs before user callbacks, so the tracker is ready when
        // they run.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called after migrations have run. For each table it builds the expected shape and compares
      // it with the live schema, in the same order as createAllTables. The first mismatch throws
      // IllegalStateException naming the table and showing Expected and Found, which aborts the
      // open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Capacity 10 equals the column count. Each Column is (name, declared type, notNull,
        // primary-key position), where position 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsTbAddress = new HashMap<String, TableInfo.Column>(10);
        _columnsTbAddress.put("country_name", new TableInfo.Column("country_name", "TEXT", true, 0));
        _columnsTbAddress.put("country_code", new TableInfo.Column("country_code", "TEXT", true, 0));
        _columnsTbAddress.put("province_name", new TableInfo.Column("province_name", "TEXT", true, 0));
        _columnsTbAddress.put("province_code", new TableInfo.Column("province_code", "TEXT", true, 0));
        _columnsTbAddress.put("city_name", new TableInfo.Column("city_name", "TEXT", true, 0));
        _columnsTbAddress.put("city_code", new TableInfo.Column("city_code", "TEXT", true, 0));
        _columnsTbAddress.put("district_name", new TableInfo.Column("district_name", "TEXT", true, 0));
        _columnsTbAddress.put("district_code", new TableInfo.Column("district_code", "TEXT", true, 0));
        _columnsTbAddress.put("postal_code", new TableInfo.Column("postal_code", "TEXT", true, 0));
        // id is declared INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, so SQLite reports it
        // as nullable. notNull is therefore false, and position 1 marks it as the first and only
        // key column. Writing true here would fail against the table createAllTables makes.
        _columnsTbAddress.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        // The DDL declares no foreign keys or indices, so the expected table has none. A migration
        // that added one to tb_address would break the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbAddress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbAddress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbAddress = new TableInfo("tb_address", _columnsTbAddress, _foreignKeysTbAddress, _indicesTbAddress);
        // Reads the table's actual columns, foreign keys and indices from the database. A table
        // that does not exist comes back with no columns and so fails the check below.
        final TableInfo _existingTbAddress = TableInfo.read(_db, "tb_address");
        // Any difference in column names, types, nullability, key position, foreign keys or
        // indices triggers the throw.
        if (! _infoTbAddress.equals(_existingTbAddress)) {
          throw new IllegalStateException("Migration didn't properly handle tb_address(com.velmebex.express.configuration.data.AddressTableItem).\n"
                  + " Expected:\n" + _infoTbAddress + "\n"
                  + " Found:\n" + _existingTbAddress);
        }
        // Capacity 8 matches tb_upload_task's eight columns.
        final HashMap<String, TableInfo.Column> _columnsTbUploadTask = new HashMap<String, TableInfo.Column>(8);
        _columnsTbUploadTask.put("uniqueWorkName", new TableInfo.Column("uniqueWorkName", "TEXT", true, 0));
        _columnsTbUploadTask.put("imagePathList", new TableInfo.Column("imagePathList", "TEXT", true, 0));
        _columnsTbUploadTask.put("taskUserName", new TableInfo.Column("taskUserName", "TEXT", true, 0));
        _columnsTbUploadTask.put("taskParcelNo", new TableInfo.Column("taskParcelNo", "TEXT", true, 0));
        // pastImageKey and errorMsg are the only nullable non-key columns in tb_upload_task,
        // matching their DDL, which has no NOT NULL.
        _columnsTbUploadTask.put("pastImageKey", new TableInfo.Column("pastImageKey", "TEXT", false, 0));
        _columnsTbUploadTask.put("errorMsg", new TableInfo.Column("errorMsg", "TEXT", false, 0));
        _columnsTbUploadTask.put("taskType", new TableInfo.Column("taskType", "INTEGER", true, 0));
        _columnsTbUploadTask.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbUploadTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbUploadTask = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbUploadTask = new TableInfo("tb_upload_task", _columnsTbUploadTask, _foreignKeysTbUploadTask, _indicesTbUploadTask);
        final TableInfo _existingTbUploadTask = TableInfo.read(_db, "tb_upload_task");
        if (! _infoTbUploadTask.equals(_existingTbUploadTask)) {
          throw new IllegalStateException("Migration didn't properly handle tb_upload_task(com.velmebex.express.configuration.data.UploadTaskItem).\n"
                  + " Expected:\n" + _infoTbUploadTask + "\n"
                  + " Found:\n" + _existingTbUploadTask);
        }
        // Same check for tb_pack_record; sortingPackId is its only nullable non-key column.
        final HashMap<String, TableInfo.Column> _columnsTbPackRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsTbPackRecord.put("packId", new TableInfo.Column("packId", "TEXT", true, 0));
        _columnsTbPackRecord.put("courierId", new TableInfo.Column("courierId", "TEXT", true, 0));
        _columnsTbPackRecord.put("storeName", new TableInfo.Column("storeName", "TEXT", true, 0));
        _columnsTbPackRecord.put("storeId", new TableInfo.Column("storeId", "TEXT", true, 0));
        _columnsTbPackRecord.put("storeAbbreviation", new TableInfo.Column("storeAbbreviation", "TEXT", true, 0));
        _columnsTbPackRecord.put("parcelList", new TableInfo.Column("parcelList", "TEXT", true, 0));
        _columnsTbPackRecord.put("expirationDate", new TableInfo.Column("expirationDate", "INTEGER", true, 0));
        _columnsTbPackRecord.put("sortingPackId", new TableInfo.Column("sortingPackId", "TEXT", false, 0));
        _columnsTbPackRecord.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbPackRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbPackRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbPackRecord = new TableInfo("tb_pack_record", _columnsTbPackRecord, _foreignKeysTbPackRecord, _indicesTbPackRecord);
        final TableInfo _existingTbPackRecord = TableInfo.read(_db, "tb_pack_record");
        if (! _infoTbPackRecord.equals(_existingTbPackRecord)) {
          throw new IllegalStateException("Migration didn't properly handle tb_pack_record(com.velmebex.express.configuration.data.PackItem).\n"
                  + " Expected:\n" + _infoTbPackRecord + "\n"
                  + " Found:\n" + _existingTbPackRecord);
        }
        // Capacity 4 covers lat, lng, upload_date and id.
        final HashMap<String, TableInfo.Column> _columnsTbAppLocation = new HashMap<String, TableInfo.Column>(4);
        // lat and lng are declared REAL in the DDL, so the expected type here must be REAL too.
        _columnsTbAppLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsTbAppLocation.put("lng", new TableInfo.Column("lng", "REAL", true, 0));
        _columnsTbAppLocation.put("upload_date", new TableInfo.Column("upload_date", "INTEGER", true, 0));
        _columnsTbAppLocation.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbAppLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbAppLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbAppLocation = new TableInfo("tb_app_location", _columnsTbAppLocation, _foreignKeysTbAppLocation, _indicesTbAppLocation);
        final TableInfo _existingTbAppLocation = TableInfo.read(_db, "tb_app_location");
        if (! _infoTbAppLocation.equals(_existingTbAppLocation)) {
          throw new IllegalStateException("Migration didn't properly handle tb_app_location(com.velmebex.express.configuration.data.AppLocation).\n"
                  + " Expected:\n" + _infoTbAppLocation + "\n"
                  + " Found:\n" + _existingTbAppLocation);
        }
        // tb_package_operate_record has three nullable non-key columns: directionItem,
        // packageStoreInfo and sortingPackId.
        final HashMap<String, TableInfo.Column> _columnsTbPackageOperateRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsTbPackageOperateRecord.put("packageId", new TableInfo.Column("packageId", "TEXT", true, 0));
        _columnsTbPackageOperateRecord.put("packageType", new TableInfo.Column("packageType", "INTEGER", true, 0));
        _columnsTbPackageOperateRecord.put("directionItem", new TableInfo.Column("directionItem", "TEXT", false, 0));
        _columnsTbPackageOperateRecord.put("packageStoreInfo", new TableInfo.Column("packageStoreInfo", "TEXT", false, 0));
        _columnsTbPackageOperateRecord.put("parcelList", new TableInfo.Column("parcelList", "TEXT", true, 0));
        _columnsTbPackageOperateRecord.put("expirationDate", new TableInfo.Column("expirationDate", "INTEGER", true, 0));
        _columnsTbPackageOperateRecord.put("courierId", new TableInfo.Column("courierId", "TEXT", true, 0));
        _columnsTbPackageOperateRecord.put("sortingPackId", new TableInfo.Column("sortingPackId", "TEXT", false, 0));
        _columnsTbPackageOperateRecord.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbPackageOperateRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbPackageOperateRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbPackageOperateRecord = new TableInfo("tb_package_operate_record", _columnsTbPackageOperateRecord, _foreignKeysTbPackageOperateRecord, _indicesTbPackageOperateRecord);
        final TableInfo _existingTbPackageOperateRecord = TableInfo.read(_db, "tb_package_operate_record");
        if (! _infoTbPackageOperateRecord.equals(_existingTbPackageOperateRecord)) {
          throw new IllegalStateException("Migration didn't properly handle tb_package_operate_record(com.velmebex.express.configuration.data.PackageOperateItem).\n"
                  + " Expected:\n" + _infoTbPackageOperateRecord + "\n"
                  + " Found:\n" + _existingTbPackageOperateRecord);
        }
        // tb_speed_post_code has three columns, so capacity is 3.
        final HashMap<String, TableInfo.Column> _columnsTbSpeedPostCode = new HashMap<String, TableInfo.Column>(3);
        _columnsTbSpeedPostCode.put("zone", new TableInfo.Column("zone", "TEXT", true, 0));
        _columnsTbSpeedPostCode.put("postal_code", new TableInfo.Column("postal_code", "TEXT", true, 0));
        _columnsTbSpeedPostCode.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbSpeedPostCode = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbSpeedPostCode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbSpeedPostCode = new TableInfo("tb_speed_post_code", _columnsTbSpeedPostCode, _foreignKeysTbSpeedPostCode, _indicesTbSpeedPostCode);
        final TableInfo _existingTbSpeedPostCode = TableInfo.read(_db, "tb_speed_post_code");
        if (! _infoTbSpeedPostCode.equals(_existingTbSpeedPostCode)) {
          throw new IllegalStateException("Migration didn't properly handle tb_speed_post_code(com.velmebex.express.configuration.data.SpeedPostCodeItem).\n"
                  + " Expected:\n" + _infoTbSpeedPostCode + "\n"
                  + " Found:\n" + _existingTbSpeedPostCode);
        }
        // Capacity 14 for the widest table. ticket_id, ticket_type and hangup_type come after id
        // here, as they do in the DDL, though map order does not affect the comparison.
        final HashMap<String, TableInfo.Column> _columnsTbFlashCallLog = new HashMap<String, TableInfo.Column>(14);
        _columnsTbFlashCallLog.put("number", new TableInfo.Column("number", "TEXT", true, 0));
        _columnsTbFlashCallLog.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsTbFlashCallLog.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0));
        _columnsTbFlashCallLog.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsTbFlashCallLog.put("diabolo_duration", new TableInfo.Column("diabolo_duration", "INTEGER", true, 0));
        _columnsTbFlashCallLog.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        // staff_info_id, position_category and pno are nullable, while the timing and type columns
        // above are NOT NULL.
        _columnsTbFlashCallLog.put("staff_info_id", new TableInfo.Column("staff_info_id", "INTEGER", false, 0));
        _columnsTbFlashCallLog.put("position_category", new TableInfo.Column("position_category", "INTEGER", false, 0));
        _columnsTbFlashCallLog.put("pno", new TableInfo.Column("pno", "TEXT", false, 0));
        _columnsTbFlashCallLog.put("start_date", new TableInfo.Column("start_date", "TEXT", true, 0));
        _columnsTbFlashCallLog.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTbFlashCallLog.put("ticket_id", new TableInfo.Column("ticket_id", "INTEGER", false, 0));
        _columnsTbFlashCallLog.put("ticket_type", new TableInfo.Column("ticket_type", "INTEGER", false, 0));
        _columnsTbFlashCallLog.put("hangup_type", new TableInfo.Column("hangup_type", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbFlashCallLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbFlashCallLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbFlashCallLog = new TableInfo("tb_flash_call_log", _columnsTbFlashCallLog, _foreignKeysTbFlashCallLog, _indicesTbFlashCallLog);
        final TableInfo _existingTbFlashCallLog = TableInfo.read(_db, "tb_flash_call_log");
        if (! _infoTbFlashCallLog.equals(_existingTbFlashCallLog)) {
          throw new IllegalStateException("Migration didn't properly handle tb_flash_call_log(com.velmebex.express.configuration.data.ContactItem).\n"
                  + " Expected:\n" + _infoTbFlashCallLog + "\n"
                  + " Found:\n" + _existingTbFlashCallLog);
        }
        // Capacity 7; tb_message is the one table with no id column.
        final HashMap<String, TableInfo.Column> _columnsTbMessage = new HashMap<String, TableInfo.Column>(7);
        _columnsTbMessage.put("read_state", new TableInfo.Column("read_state", "TEXT", true, 0));
        // msg_id is NOT NULL with key position 1 because tb_message declares PRIMARY KEY(`msg_id`)
        // as a table constraint on a NOT NULL text column.
        _columnsTbMessage.put("msg_id", new TableInfo.Column("msg_id", "TEXT", true, 1));
        _columnsTbMessage.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsTbMessage.put("push_time", new TableInfo.Column("push_time", "TEXT", true, 0));
        _columnsTbMessage.put("top_state", new TableInfo.Column("top_state", "INTEGER", true, 0));
        _columnsTbMessage.put("category", new TableInfo.Column("category", "TEXT", true, 0));
        _columnsTbMessage.put("update_state", new TableInfo.Column("update_state", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbMessage = new TableInfo("tb_message", _columnsTbMessage, _foreignKeysTbMessage, _indicesTbMessage);
        final TableInfo _existingTbMessage = TableInfo.read(_db, "tb_message");
        if (! _infoTbMessage.equals(_existingTbMessage)) {
          throw new IllegalStateException("Migration didn't properly handle tb_message(com.velmebex.express.configuration.data.MessageTableItem).\n"
                  + " Expected:\n" + _infoTbMessage + "\n"
                  + " Found:\n" + _existingTbMessage);
        }
        // Last table checked. A mismatch here still aborts the open, even though every earlier
        // table passed.
        final HashMap<String, TableInfo.Column> _columnsTbPackAddress = new HashMap<String, TableInfo.Column>(8);
        _columnsTbPackAddress.put("sk", new TableInfo.Column("sk", "TEXT", true, 0));
        _columnsTbPackAddress.put("sd", new TableInfo.Column("sd", "TEXT", true, 0));
        _columnsTbPackAddress.put("sn", new TableInfo.Column("sn", "TEXT", false, 0));
        _columnsTbPackAddress.put("sc", new TableInfo.Column("sc", "TEXT", false, 0));
        _columnsTbPackAddress.put("hc", new TableInfo.Column("hc", "TEXT", false, 0));
        _columnsTbPackAddress.put("hn", new TableInfo.Column("hn", "TEXT", false, 0));
        _columnsTbPackAddress.put("sm", new TableInfo.Column("sm", "TEXT", false, 0));
        _columnsTbPackAddress.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbPackAddress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbPackAddress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbPackAddress = new TableInfo("tb_pack_address", _columnsTbPackAddress, _foreignKeysTbPackAddress, _indicesTbPackAddress);
        final TableInfo _existingTbPackAddress = TableInfo.read(_db, "tb_pack_address");
        if (! _infoTbPackAddress.equals(_existingTbPackAddress)) {
          throw new IllegalStateException("Migration didn't properly handle tb_pack_address(com.velmebex.express.pack.data.PackAddressItem).\n"
                  + " Expected:\n" + _infoTbPackAddress + "\n"
                  + " Found:\n" + _existingTbPackAddress);
        }
      }
    }, "03a3fe00a5d5ef6e2273128d0cb45945", "97b3a44755d9f4e6d63cf173d32f4e60");
    // Pairs the callback with the configured context and file name; whichever factory the
    // configuration carries then decides how the file is actually opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The returned helper opens nothing yet; the first request for a readable or writable database
    // triggers creation, migration or validation through the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Must list the same nine tables that createAllTables makes. A table left out here would never
  // notify observers when its rows change.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "tb_address","tb_upload_task","tb_pack_record","tb_app_location","tb_package_operate_record","tb_speed_post_code","tb_flash_call_log","tb_message","tb_pack_address");
  }

  // Empties every table in one transaction but keeps the schema and room_master_table.
  // assertNotMainThread throws when called on the main thread, unless the builder allowed
  // main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // The writable database is fetched before the try, so a failure to open skips the finally
    // block entirely.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Begins and ends through RoomDatabase rather than directly on _db, so Room's invalidation
      // observers are refreshed once the deletes finish.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_address`");
      _db.execSQL("DELETE FROM `tb_upload_task`");
      _db.execSQL("DELETE FROM `tb_pack_record`");
      _db.execSQL("DELETE FROM `tb_app_location`");
      _db.execSQL("DELETE FROM `tb_package_operate_record`");
      _db.execSQL("DELETE FROM `tb_speed_post_code`");
      _db.execSQL("DELETE FROM `tb_flash_call_log`");
      _db.execSQL("DELETE FROM `tb_message`");
      _db.execSQL("DELETE FROM `tb_pack_address`");
      // Reached only if all nine DELETEs succeed. If any throws, endTransaction rolls back and
      // every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether the deletes committed or rolled back, so the checkpoint and VACUUM below also
      // run after a failure.
      super.endTransaction();
      // A FULL checkpoint moves content from the write-ahead log into the main database file. The
      // cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when clearAllTables runs
      // within an outer transaction. Otherwise it rebuilds the file without the freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking. The unlocked read serves the common case. On a miss, the lock on this
  // database serializes creation, and the second null check stops a thread that waited from
  // building a second DAO. Every getter below follows the same pattern under the same lock.
  @Override
  public AddressDao addressDao() {
    if (_addressDao != null) {
      return _addressDao;
    } else {
      synchronized(this) {
        if(_addressDao == null) {
          // The DAO receives this database, so its queries share this open helper and its
          // transactions.
          _addressDao = new AddressDao_Impl(this);
        }
        return _addressDao;
      }
    }
  }

  // Same once-only lazy creation as addressDao, cached in _uploadTaskDao.
  @Override
  public UploadTaskDao uploadTaskDao() {
    if (_uploadTaskDao != null) {
      return _uploadTaskDao;
    } else {
      synchronized(this) {
        if(_uploadTaskDao == null) {
          _uploadTaskDao = new UploadTaskDao_Impl(this);
        }
        return _uploadTaskDao;
      }
    }
  }

  // Same pattern, caching PackTaskDao_Impl.
  @Override
  public PackTaskDao packTaskDao() {
    if (_packTaskDao != null) {
      return _packTaskDao;
    } else {
      synchronized(this) {
        if(_packTaskDao == null) {
          _packTaskDao = new PackTaskDao_Impl(this);
        }
        return _packTaskDao;
      }
    }
  }

  // Same pattern, caching AppLocationDao_Impl.
  @Override
  public AppLocationDao appLocationDao() {
    if (_appLocationDao != null) {
      return _appLocationDao;
    } else {
      synchronized(this) {
        if(_appLocationDao == null) {
          _appLocationDao = new AppLocationDao_Impl(this);
        }
        return _appLocationDao;
      }
    }
  }

  // Same pattern, caching PackageOperateDao_Impl.
  @Override
  public PackageOperateDao packageOperateDao() {
    if (_packageOperateDao != null) {
      return _packageOperateDao;
    } else {
      synchronized(this) {
        if(_packageOperateDao == null) {
          _packageOperateDao = new PackageOperateDao_Impl(this);
        }
        return _packageOperateDao;
      }
    }
  }

  // Same pattern. Note the accessor is speedPostcodeDao while the field is _speedPostCodeDao.
  @Override
  public SpeedPostCodeDao speedPostcodeDao() {
    if (_speedPostCodeDao != null) {
      return _speedPostCodeDao;
    } else {
      synchronized(this) {
        if(_speedPostCodeDao == null) {
          _speedPostCodeDao = new SpeedPostCodeDao_Impl(this);
        }
        return _speedPostCodeDao;
      }
    }
  }

  // Same pattern, returning the ContactsDao cached in _contactsDao.
  @Override
  public ContactsDao flashContactsDao() {
    if (_contactsDao != null) {
      return _contactsDao;
    } else {
      synchronized(this) {
        if(_contactsDao == null) {
          _contactsDao = new ContactsDao_Impl(this);
        }
        return _contactsDao;
      }
    }
  }

  // Same pattern, caching MessageDao_Impl.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  // Same pattern for the one DAO from the pack.data package.
  @Override
  public PackAddressDao packAddressDao() {
    if (_packAddressDao != null) {
      return _packAddressDao;
    } else {
      synchronized(this) {
        if(_packAddressDao == null) {
          _packAddressDao = new PackAddressDao_Impl(this);
        }
        return _packAddressDao;
      }
    }
  }
}
