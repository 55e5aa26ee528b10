/*
 * Room access to tb_app_location: single or batch inserts, reading every row, and deleting given
 * rows.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AppLocationDao {

    @Insert
    fun addItem(appLocation: AppLocation)

    @Insert
    fun addItems(appLocations: List<AppLocation>)

    /**
     * Deletes only the passed rows, matched by primary key.
     */
    @Delete
    fun clearTable(appLocation: List<AppLocation>)

    @Query("select * from tb_app_location")
    fun queryItems(): List<AppLocation>
}
