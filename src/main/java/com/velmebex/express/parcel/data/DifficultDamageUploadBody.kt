package com.velmebex.express.parcel.data

import java.util.ArrayList

/**
 * @description   : 破损上报的请求参数
 */
data class DifficultDamageUploadBody(
    val parcel_route_id: Long, val remark: String?,
    val image_keys: ArrayList<String>?
)
