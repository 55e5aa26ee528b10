package com.velmebex.express.reimbursement

import java.io.Serializable

/**
 * 司机是否需要拍照验车
 */
data class TakePhotoStateData (
    val need_pictures: Boolean, //是否拍照 true是 false 否
    val plate_number: String? = null//车牌号
): Serializable
