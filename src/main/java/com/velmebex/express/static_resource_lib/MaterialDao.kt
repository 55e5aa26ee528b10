/*
 * Bulk insert, a read of every tb_material row, and a full wipe; queryByType applies no type
 * filter.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MaterialDao {
    @Insert
    fun insertAll(items: List<MaterialData>)
    @Query("select * from tb_material")
    fun queryByType(): List<MaterialData>?
    @Query("delete from tb_material")
    fun clearAll()
}
