/*
 * Upgrades version 6 to 7 by creating tb_app_location, which holds required lat and lng reals and
 * an integer upload_date for each id.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_6_7 : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("create table tb_app_location(id INTEGER,lat REAL not null," +
                    "lng REAL not null,upload_date INTEGER not null,PRIMARY KEY(id))")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
