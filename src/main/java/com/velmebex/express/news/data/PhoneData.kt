/*
 * Describes one phone record; address and name may be null, and ticket_id and ticket_type are
 * typed Any.
 */
package com.velmebex.express.news.data

data class PhoneData(
    val address     : String?,
    val created_at  : Double,
    val mobile      : String,
    val mobile_count: Int,
    val name        : String?,
    val ticket_id   : Any,
    val ticket_type : Any,
    val type        : Int
)
