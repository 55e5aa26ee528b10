package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * 表示网点及简称值对对象
 *
 */
data class StoreNameAndAbbreviation(
        val id:String
        ,val name:String
        ,val abbreviation:String
):Serializable
