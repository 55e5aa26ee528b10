package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * 包裹展示信息数据类
 * 对应pack_seal_details数组元素
 */
data class ParcelDisplayInfo(
    /** 当前包裹号 */
    val current_pno: String,
    
    /** 包裹简称 */
    val abbreviation: String?,
    
    /** 是否异常包裹 */
    val abnormal: Boolean = false,
    
    val direction_store_code: String = ""
) : Serializable
