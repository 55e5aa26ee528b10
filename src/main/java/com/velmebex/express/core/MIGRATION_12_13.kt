/*
 * Upgrades the Room schema from version 12 to 13 by creating tb_message, keyed by msg_id.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_12_13 : Migration(12, 13) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("create table tb_message(read_state TEXT not null,msg_id TEXT not null,title TEXT not null,push_time TEXT not null,top_state INTEGER not null,PRIMARY KEY(msg_id))")
        } catch (e: Exception) {
            // Failures are printed, not rethrown, so migrate returns normally.
            e.printStackTrace()
        }
    }
}
