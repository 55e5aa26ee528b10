/*
 * Groups PhoneData records into three lists, plus response_rate and title strings that default to
 * empty.
 */
package com.velmebex.express.news.data

data class MissedCallInfo (
    val delivery_phones: List<PhoneData>,
    val no_phones: List<PhoneData>,
    val receiver_phones: List<PhoneData>,
    val response_rate: String = "",
    val title  : String = ""
)
