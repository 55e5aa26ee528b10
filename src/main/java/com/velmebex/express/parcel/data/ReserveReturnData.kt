package com.velmebex.express.parcel.data

/**
 * 查询 「虚拟单号」预留的回寄单号信息
 */
data class ReserveReturnData(val pno: String,
                             val recent_pno: String,
                             val pno_display: String,
                             val detained_marker_category: Int,
                             val detained_marker_category_text: String,
                             var change_time: Long? = null,
                             val staff_info_id: Int,
                             val staff_info_name: String)
