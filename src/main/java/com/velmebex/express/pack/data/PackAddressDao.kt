/*
 * Room DAO for the tb_pack_address table that counts rows, looks up a row by sk, inserts rows and
 * clears the table. By default Room rejects these blocking, non-suspend calls on the main thread.
 */
package com.velmebex.express.pack.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PackAddressDao {
    @Query("select count(*) from tb_pack_address")
    fun queryItemCount(): Long

    @Query("select * from tb_pack_address where sk = :sk")
    fun queryItem(sk: String): PackAddressItem

    @Insert
    fun addItem(packAddressItem: PackAddressItem)

    @Insert
    fun insertAll(addressTableItems: List<PackAddressItem>)

    @Query("delete from tb_pack_address")
    fun clearAll()
}
