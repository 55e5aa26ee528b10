/*
 * Upgrades version 9 to 10 by creating tb_speed_post_code, which holds a required zone and
 * postal_code text pair for each integer id.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 新增邮编与网点映射关系
 */
object MIGRATION_9_10 : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("create table tb_speed_post_code(id INTEGER,zone TEXT not null," +
                    "postal_code TEXT not null,PRIMARY KEY(id))")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
