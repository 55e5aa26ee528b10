/*
 * Builds the static resource database once as a top-level value; the object only returns that
 * instance.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Room
import com.velmebex.core.app.ExpressApplication

val flashStaticResourceDatabase: StaticResourceDatabase = Room.databaseBuilder(ExpressApplication.instance(), StaticResourceDatabase::class.java,"flash-express-static-resource")
    .fallbackToDestructiveMigration()
    .build()

object StaticResourceProvider {
    fun getFlashStaticResourceDatabase(): StaticResourceDatabase = flashStaticResourceDatabase
}
