/*
 * Room entity for table tb_pack_address: sk and sd are required, and the other five columns may be
 * null.
 */
package com.velmebex.express.pack.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A null id lets Room generate a new key on insert.
 */
@Entity(tableName = "tb_pack_address")
data class PackAddressItem(
    val sk: String,
    val sd: String,
    val sn: String?,
    val sc: String?,
    val hc: String?,
    val hn: String?,
    val sm: String?,
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
) : Serializable
