/*
 * Opens one process-wide Room database from the application instance, which drops and rebuilds its
 * tables when the schema version changes.
 */
@file:JvmName("PrismDatabaseHolder")

package com.velmebex.express.prism_dao_lib

import androidx.room.Room
import com.velmebex.core.app.ExpressApplication

val flashPrismDatabase: PrismDatabase = Room.databaseBuilder(ExpressApplication.instance(),
        PrismDatabase::class.java,
        "flash-express-prism")
        .fallbackToDestructiveMigration()
        .build()
