package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * clearItem deletes every row with the given packId.
 */
@Dao
interface PackTaskDao {
    //插入数据
    @Insert
    fun addItem(packItem: PackItem)

    //查询
    @Query("select * from tb_pack_record where packId = :packId")
    fun queryItems(packId: String): List<PackItem>

    //清除
    @Query("delete from tb_pack_record where packId = :packId")
    fun clearItem(packId: String)
}
