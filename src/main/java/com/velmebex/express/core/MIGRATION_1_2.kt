/*
 * Upgrades version 1 to 2 by creating tb_upload_task with an integer id key and four required text
 * columns.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_1_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // There is no try block here, so an SQL error aborts the upgrade.
        database.execSQL(
            "create table tb_upload_task(" +
                    "id INTEGER," +
                    "uniqueWorkName TEXT not null," +
                    "imagePathList TEXT not null," +
                    "taskUserName TEXT not null," +
                    "taskParcelNo TEXT not null," +
                    "PRIMARY KEY(id))"
        )
    }
}
