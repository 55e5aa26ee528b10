/*
 * Upgrades version 7 to 8 by adding a nullable sortingPackId text column to tb_pack_record,
 * printing any failure.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_7_8 : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("alter table tb_pack_record add column sortingPackId TEXT")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
