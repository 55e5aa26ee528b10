/*
 * Room access to the tb_prism_log table: insert log rows, read all or a limited batch, count, and
 * delete by id or all at once.
 */
package com.velmebex.express.log

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PrismLogDao {

    @Insert
    fun insertAll(prismLogData: MutableList<PrismLogData>)

    @Query("select * from tb_prism_log")
    fun queryItem(): MutableList<PrismLogData>

    @Query("select * from tb_prism_log limit :count")
    fun queryItems(count: Int): MutableList<PrismLogData>

    /**
     * Returns the number of rows removed; ids not in the table are skipped.
     */
    @Query("delete from tb_prism_log where id IN (:logId)")
    fun deleteItems(logId: Array<Int>): Int

    @Insert
    fun addItem(prismLogData: PrismLogData)

    @Query("select count(*) from tb_prism_log")
    fun queryItemCount(): Long

    @Query("delete from tb_prism_log")
    fun clearAll()
}
