/*
 * Carries one parcel record: its number with optional recent and display forms, a category code
 * with its text, the next store, and a pack number.
 */
package com.velmebex.express.parcel.data

data class OutReturnData(
    val pno: String,
    val recent_pno: String?,
    val pno_display: String?,
    val express_category: Int,
    val express_category_text: String,
    val next_store_id: String,
    val next_store_name: String,
    val pack_no: String?,
    val next_store_short_name: String?,
    val speed_enabled: Boolean = false
)
