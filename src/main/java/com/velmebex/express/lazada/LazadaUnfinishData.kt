package com.velmebex.express.lazada

import java.io.Serializable

/**
 * A Lazada/Shopee pickup's parcels not yet collected: the cancel screens list pno_list, one
 * cancel reason each, and show the counts in their tips.
 */
data class LazadaUnfinishData(
    val pno_list: List<String>,
    val total_order_count: Int,
    val need_pickup_count: Int
) : Serializable
