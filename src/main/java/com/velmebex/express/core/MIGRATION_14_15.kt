/*
 * Upgrades version 14 to 15 by creating tb_pack_address with an integer id primary key, two
 * required text columns and five nullable ones.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_14_15 : Migration(14, 15) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("create table tb_pack_address(sk TEXT not null," +
                    "sd TEXT not null,sn TEXT,sc TEXT,hc TEXT,hn TEXT,sm TEXT,id INTEGER,PRIMARY KEY(id))")
        } catch (e: Exception) {
            // Errors are printed and swallowed.
            e.printStackTrace()
        }
    }
}
