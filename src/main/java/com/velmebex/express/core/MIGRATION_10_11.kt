/*
 * Room migration from schema version 10 to 11 that creates the tb_flash_call_log table. Any SQL
 * exception is printed and not rethrown, so it does not stop the migration call itself.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_10_11 : Migration(10, 11) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            // An INTEGER column declared as the sole primary key becomes an alias for SQLite's
            // rowid, so rows inserted without an id get one assigned. Room validates the resulting
            // table against its entity after migrating, so column names, types and nullability
            // must match it.
            database.execSQL("create table tb_flash_call_log(" +
                    "id INTEGER," +
                    "number TEXT not null," +
                    "start_time INTEGER not null," +
                    "end_time INTEGER not null," +
                    "duration INTEGER not null," +
                    "diabolo_duration INTEGER not null, " +
                    "type INTEGER not null, " +
                    "staff_info_id INTEGER, " +
                    "position_category INTEGER, " +
                    "pno TEXT, " +
                    "start_date TEXT not null, " +
                    "PRIMARY KEY(id))")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
