package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * @param  packId  包裹号
 * */
@Entity(tableName = "tb_pack_record")
data class PackItem(
    val packId: String,         // 包裹号
    val courierId: String,
    val storeName: String,
    val storeId: String,
    val storeAbbreviation: String,
    val parcelList: String,
    val expirationDate: Long,
    val sortingPackId: String? = null,
    @PrimaryKey(autoGenerate = true) var id: Int? = null
) : Serializable
