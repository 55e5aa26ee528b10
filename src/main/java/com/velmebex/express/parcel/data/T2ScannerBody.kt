/*
 * Groups one scanned parcel's number, client, category, weight and optional height, length and
 * width.
 */
package com.velmebex.express.parcel.data

/**
 * By default it sends no pickup ticket, no skipped tips and a legal barcode.
 */
data class T2ScannerBody(
        val client_id: String,
        val customer_type_category: Int,
        val height: Int?,
        val length: Int?,
        val pno: String,
        val weight: Int,
        val width: Int?,
        val ticket_pickup_id: Any? = null
    ,var skipping_tips: List<Int>? = listOf()/*跳过的提示语id*/
    ,var illegal_bar_code:Boolean? = false/*是否是非法条码*/
)
