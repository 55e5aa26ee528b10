/*
 * Room access to tb_message rows keyed by msg_id. insertSingle uses REPLACE, so it overwrites a
 * stored row with the same msg_id, while insertAll uses IGNORE and skips such duplicates. Reads
 * filter by title substring or by an earlier push_time.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * push_time is stored as text and is cast to a number before it is compared. The title filter
 * wraps its argument in %, so an empty string matches every title.
 */
@Dao
interface MessageDao {
    //插入一条数据
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSingle(message: MessageTableItem)

    //插入多条数据
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(messageTableItems: MutableList<MessageTableItem>)

    //查询所有数据
    @Query("select * from tb_message")
    fun queryAllItems(): List<MessageTableItem>?

    //通过时间查询
    @Query("select * from tb_message where cast(push_time as long) <:time")
    fun queryByTime(time: Long): List<MessageTableItem>?

    //条件查询
    @Query("select * from tb_message where title like '%'||:queryCondition||'%'")
    fun queryByCondition(queryCondition: String): List<MessageTableItem>?

    //删除一条数据
    @Delete
    fun delete(message: MessageTableItem)

    //删除多条数据
    @Delete
    fun deleteMore(messageTableItems: MutableList<MessageTableItem>)

    //删除数据库所有数据
    @Query("delete from tb_message")
    fun clearAll()

    //根据消息Id删除
    @Query("delete from tb_message where msg_id = :msg_id")
    fun deleteByid(msg_id: String)
}
