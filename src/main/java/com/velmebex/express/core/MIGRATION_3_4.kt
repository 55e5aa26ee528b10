/*
 * Upgrades version 3 to 4 by adding two columns to tb_upload_task.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_3_4 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            // The default 0 fills existing rows of this not-null column, and a failure here skips
            // the next alter.
            database.execSQL("alter table tb_upload_task add column taskType INTEGER default 0 not null")
            database.execSQL("alter table tb_upload_task add column pastImageKey TEXT")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
