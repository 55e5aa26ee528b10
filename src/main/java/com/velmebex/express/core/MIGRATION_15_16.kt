/*
 * Upgrades version 15 to 16 by adding a nullable integer hangup_type column to tb_flash_call_log,
 * which must already exist.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 记录挂断原因
 */
object MIGRATION_15_16 : Migration(15, 16) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("alter table tb_flash_call_log add column hangup_type INTEGER")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
