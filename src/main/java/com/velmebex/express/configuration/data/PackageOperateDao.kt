/*
 * Room access to tb_package_operate_record rows, added one at a time and read or deleted as a
 * group by packageId.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * queryItems returns a List, which is empty when no row matches.
 */
@Dao
interface PackageOperateDao {
    //插入数据
    @Insert
    fun addItem(packItem: PackageOperateItem)

    //查询
    @Query("select * from tb_package_operate_record where packageId = :packageId")
    fun queryItems(packageId: String): List<PackageOperateItem>

    //清除
    @Query("delete from tb_package_operate_record where packageId = :packageId")
    fun clearItem(packageId: String)
}
