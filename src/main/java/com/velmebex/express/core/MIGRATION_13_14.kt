/*
 * Upgrades version 13 to 14 by adding two not-null text columns to tb_message, each defaulting to
 * an empty string.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_13_14 : Migration(13, 14) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("alter table tb_message add column category TEXT not null default ''")
            // Runs only if the first alter succeeds, because a failure there jumps to the catch.
            database.execSQL("alter table tb_message add column update_state TEXT not null default ''")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
