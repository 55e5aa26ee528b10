/*
 * Room data access for the speed postal code table: single and bulk insert, row count, lookup by
 * zone and postal code, and a full clear.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SpeedPostCodeDao {

    @Insert
    fun addItem(packItem: SpeedPostCodeItem): Unit

    @Insert
    fun insertAll(addressTableItems: List<SpeedPostCodeItem>): Unit;

    @Query("select count(*) from tb_speed_post_code")
    fun queryItemCount():Long


    /**
     * The sorting_no argument is matched against the zone column.
     */
    @Query("select * from tb_speed_post_code where zone = :sorting_no and postal_code = :postal_code")
    fun queryItems(sorting_no: String, postal_code: String):List<SpeedPostCodeItem>

    @Query("delete from tb_speed_post_code")
    fun clearAll():Unit
}
