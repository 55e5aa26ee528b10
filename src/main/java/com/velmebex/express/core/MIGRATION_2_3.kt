/*
 * Upgrades version 2 to 3 by adding a nullable errorMsg text column to tb_upload_task, printing
 * any failure.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_2_3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("alter table tb_upload_task add column errorMsg Text")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
