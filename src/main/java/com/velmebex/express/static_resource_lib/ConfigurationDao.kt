/*
 * Bulk insert, lookup by key and full wipe for sys_configuration rows.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ConfigurationDao {
    /**
     * A cfg_key that is already stored makes the insert fail.
     */
    @Insert
    fun insertAll(items: List<CfgData>)
    @Query("select * from sys_configuration where cfg_key=:cfg_key")
    fun queryString(cfg_key:String):List<CfgData>?
    @Query("delete from sys_configuration")
    fun clearAll()

}
