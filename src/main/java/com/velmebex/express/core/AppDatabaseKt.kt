/*
 * Builds the single app-wide AppDatabase when this file's class is first loaded, on file
 * flash-express, upgrading older files through migrations 1 to 16; getFlashAppDatabase returns
 * that same instance.
 */
@file:JvmName("AppDatabaseKt")

package com.velmebex.express.core

import androidx.room.Room

import com.velmebex.core.app.ExpressApplication

/**
 * ExpressApplication.instance() must already return the application before first access.
 */
val flashAppDatabase: AppDatabase =
    Room.databaseBuilder(
        ExpressApplication.instance(),
        AppDatabase::class.java,
        "flash-express"
    ).addMigrations(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16
    ).build()

/**
 * Function form of the flashAppDatabase getter, the name most callers use.
 */
@JvmName("flashAppDatabaseInstance")
fun getFlashAppDatabase(): AppDatabase = flashAppDatabase
