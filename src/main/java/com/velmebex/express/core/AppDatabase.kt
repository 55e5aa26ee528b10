/*
 * Declares the Room database that holds nine entity tables and hands out one DAO per table group.
 * Room generates the concrete subclass; callers get an instance through the builder in
 * AppDatabaseKt and then reach each table only through these accessors.
 */
package com.velmebex.express.core

import androidx.room.Database
import androidx.room.RoomDatabase

import com.velmebex.express.configuration.data.AddressDao
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.configuration.data.AppLocation
import com.velmebex.express.configuration.data.AppLocationDao
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.configuration.data.ContactsDao
import com.velmebex.express.configuration.data.MessageDao
import com.velmebex.express.configuration.data.MessageTableItem
import com.velmebex.express.configuration.data.PackItem
import com.velmebex.express.configuration.data.PackTaskDao
import com.velmebex.express.configuration.data.PackageOperateDao
import com.velmebex.express.configuration.data.PackageOperateItem
import com.velmebex.express.configuration.data.SpeedPostCodeDao
import com.velmebex.express.configuration.data.SpeedPostCodeItem
import com.velmebex.express.configuration.data.UploadTaskDao
import com.velmebex.express.configuration.data.UploadTaskItem
import com.velmebex.express.pack.data.PackAddressDao
import com.velmebex.express.pack.data.PackAddressItem

/**
 * Version 16 must equal the last target of the migrations registered in AppDatabaseKt; raising it
 * without adding a matching migration makes Room fail when an older database is opened.
 * exportSchema false means no schema JSON is written.
 */
@Database(
    entities = [
        AddressTableItem::class, UploadTaskItem::class, PackItem::class, AppLocation::class,
        PackageOperateItem::class, SpeedPostCodeItem::class, ContactItem::class, MessageTableItem::class
        , PackAddressItem::class
    ], version = 16, exportSchema = false
)
/**
 * Abstract so Room can generate each DAO method body.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun addressDao(): AddressDao
    abstract fun uploadTaskDao(): UploadTaskDao
    abstract fun packTaskDao(): PackTaskDao
    abstract fun appLocationDao(): AppLocationDao
    abstract fun packageOperateDao(): PackageOperateDao
    abstract fun speedPostcodeDao(): SpeedPostCodeDao
    abstract fun flashContactsDao(): ContactsDao
    abstract fun messageDao():MessageDao
    abstract fun packAddressDao(): PackAddressDao

}
