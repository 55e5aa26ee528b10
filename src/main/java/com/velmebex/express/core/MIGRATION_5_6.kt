/*
 * Upgrades version 5 to 6 by creating tb_pack_record, keyed by an integer id, with six required
 * text columns and a required integer expirationDate.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_5_6 : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("create table tb_pack_record(id INTEGER,packId TEXT not null,courierId TEXT not null," +
                    "storeName TEXT not null,storeId TEXT not null,parcelList TEXT not null," +
                    "storeAbbreviation TEXT not null,expirationDate INTEGER not null,PRIMARY KEY(id))")
        } catch (e: Exception) {
            // Failures are printed and swallowed.
            e.printStackTrace()
        }
    }
}
