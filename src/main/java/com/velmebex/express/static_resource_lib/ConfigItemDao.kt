/*
 * Room queries over tb_config rows that filter by category key, and optionally also by type and
 * s_type, plus a row count, bulk insert and full wipe.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ConfigItemDao {
    @Query("select count(*) from tb_config")
    fun queryItem(): Long
    @Insert
    fun insertAll(items: List<ConfigItemRaw>)
    @Query("select * from tb_config where category_key=:category_key")
    fun queryByKey(category_key: String): List<ConfigItemRaw>?
    @Query("select * from tb_config where category_key=:category_key and type = :type")
    fun queryByType(category_key: String, type: Int): List<ConfigItemRaw>?
    @Query("select * from tb_config where category_key=:category_key and type = :type and s_type=:s_type")
    fun queryByStype(category_key: String, type: Int, s_type: Int):List<ConfigItemRaw>?
    @Query("delete from tb_config")
    fun clearAll()

}
