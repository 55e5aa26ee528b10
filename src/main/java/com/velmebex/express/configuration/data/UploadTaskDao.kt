/*
 * Room access to the upload task table: add tasks, read ten or all, and delete one by work name or
 * all.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface UploadTaskDao {

    @Insert
    fun addItem(uploadTaskItem: UploadTaskItem)

    /**
     * With no ORDER BY, which ten rows come back is not fixed.
     */
    @Query("select * from tb_upload_task limit 10")
    fun queryTen():List<UploadTaskItem>

    @Query("select * from tb_upload_task")
    fun queryAllItems():List<UploadTaskItem>

    @Query("delete from tb_upload_task where uniqueWorkName = :parcelTaskId")
    fun clearItem(parcelTaskId:String):Unit

    @Query("delete from tb_upload_task")
    fun clearAll():Unit
}
