/*
 * Carries nullable dimensions and weight, a weighing category, and skip settings whose list and
 * record id stay reassignable after construction.
 */
package com.velmebex.express.parcel.data

data class KaPickupBody(
    val weight: Int?,
    val length: Int?,
    val width: Int?,
    val height: Int?,
    val skipped_enabled: Boolean = false,
    var skipping_tips: List<Int>? = listOf(),
    var pickup_approve_record_id: String? = null,
    val parcel_weighing_category: Int,
)
