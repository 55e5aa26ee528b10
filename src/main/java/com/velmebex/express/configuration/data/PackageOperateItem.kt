/*
 * Room entity holding one package operation record, with direction, store and parcel data kept as
 * strings.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * id defaults to null so Room assigns the key on insert.
 */
@Entity(tableName = "tb_package_operate_record")
data class PackageOperateItem(
    val packageId: String,
    val packageType: Int,
    val directionItem: String?,      //方向数据
    val packageStoreInfo: String?,   //装仓数据
    val parcelList: String,         //包裹列表
    val expirationDate: Long,          //有效时间
    val courierId: String,          //快递员 id
    val sortingPackId: String? = null,
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
) : Serializable
