/*
 * Room DAO over tb_flash_call_log that inserts call records, deletes one by id, and reads records
 * newest first. Reads filter by order number, phone number, type or ticket id, and use start_time
 * as a lower bound that defaults to 0.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ContactsDao {

    /**
     * Insert contact
     */
    @Insert
    fun addItem(contactItem: ContactItem)

    @Query("delete from tb_flash_call_log where id = :id")
    fun clearItem(id: String)

    /**
     * A null pno is compared with = in SQL, which matches no rows, so passing null returns an
     * empty list.
     */
    @Query("select * from tb_flash_call_log where start_time >= :start_time and pno = :pno order by start_time desc")
    fun queryItems(start_time: Long = 0, pno: String?): MutableList<ContactItem>

    @Query("select * from tb_flash_call_log where start_time >= :start_time and pno = :pno and type = :type order by start_time desc")
    fun queryItems(start_time: Long = 0, pno: String?, type:Int): MutableList<ContactItem>

    @Query("select * from tb_flash_call_log where start_time >= :start_time and number = :number order by start_time desc")
    fun queryNumberLatest(start_time: Long = 0, number: String): MutableList<ContactItem>

    /**
     * The limit 1 returns at most one row, the newest match, in a list; an empty list means no
     * record for that number and type.
     */
    @Query("select * from tb_flash_call_log where start_time >= :start_time and number = :number and type = :type order by start_time desc limit 1")
    fun queryNumberLatest(start_time: Long = 0,number: String, type:Int): MutableList<ContactItem>

    @Query("select * from tb_flash_call_log where start_time >= :start_time and ticket_id = :ticket_id order by start_time desc")
    fun queryItemsByTicketId(start_time: Long = 0, ticket_id: Int?): MutableList<ContactItem>

    @Query("select * from tb_flash_call_log where pno = :pno order by start_time desc")
    fun queryItemsByPno(pno: String?): MutableList<ContactItem>


}
