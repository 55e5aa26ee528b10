/*
 * Room database at schema version 2, holding the config item, material and configuration tables,
 * with one DAO per table.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ConfigItemRaw::class,MaterialData::class,CfgData::class],exportSchema = false, version = 2)
abstract class StaticResourceDatabase :RoomDatabase(){
    abstract fun configItemDao(): ConfigItemDao
    abstract fun materialDao(): MaterialDao
    abstract fun configurationDao():ConfigurationDao
}
