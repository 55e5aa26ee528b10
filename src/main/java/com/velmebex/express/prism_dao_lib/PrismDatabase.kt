/*
 * Declares the Room database with one table of PrismLogData rows at schema version 1, and exposes
 * PrismLogDao as its only access point.
 */
package com.velmebex.express.prism_dao_lib

import androidx.room.Database
import androidx.room.RoomDatabase
import com.velmebex.express.log.PrismLogDao
import com.velmebex.express.log.PrismLogData

@Database(
        entities = [
            PrismLogData::class
        ],
        version = 1,
        exportSchema = false
)
abstract class PrismDatabase : RoomDatabase() {

    abstract fun prismLogDao(): PrismLogDao
}
