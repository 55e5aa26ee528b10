/*
 * Room migration from version 11 to 12 that adds the nullable ticket_type and ticket_id columns to
 * tb_flash_call_log, leaving both null in existing rows.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_11_12 : Migration(11, 12) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            // SQLite's ALTER TABLE adds one column per statement. If this first statement throws,
            // the second is skipped and the error is only printed.
            database.execSQL("alter table tb_flash_call_log add column ticket_type INTEGER")
            database.execSQL("alter table tb_flash_call_log add column ticket_id INTEGER")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
