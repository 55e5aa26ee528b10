package com.velmebex.express.pack.data

import com.velmebex.express.parcel.data.ParcelNumberDst
import java.io.Serializable
import java.util.ArrayList

/**
 * description basic info of established package
 */
data class PackageDetailInfo(
    val packageType:Int,// the basic search store type
    val packageStore:SearchStoreReturn?,// the store info you search in
    val directionItem:String?,// the direction of the tran car
    val packageId:String,
    val parcelNumberDstList:ArrayList<ParcelNumberDst>,
    val packageBaseInfo: PackageInfoMapData?=null,
    val sortingId: String? = null,
    val un_seal_enabled:Boolean = false,
):Serializable
