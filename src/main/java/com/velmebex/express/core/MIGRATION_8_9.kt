/*
 * Upgrades version 8 to 9 by creating tb_package_operate_record, keyed by an integer id.
 */
package com.velmebex.express.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MIGRATION_8_9 : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            // packageId, packageType, courierId, parcelList and expirationDate are required, while
            // directionItem, packageStoreInfo and sortingPackId may be null.
            database.execSQL("create table tb_package_operate_record(id INTEGER,packageId TEXT not null,packageType INTEGER not null,courierId TEXT not null," +
                    "directionItem TEXT  ," +
                    "packageStoreInfo TEXT ," +
                    "parcelList TEXT not null," +
                    "sortingPackId TEXT ," +
                    "expirationDate INTEGER not null,PRIMARY KEY(id))")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
