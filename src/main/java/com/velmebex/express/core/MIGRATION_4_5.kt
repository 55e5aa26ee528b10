/*
 * Upgrades version 4 to 5 by deleting every row of tb_upload_task while keeping the table itself.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_4_5 : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("delete from tb_upload_task ")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
