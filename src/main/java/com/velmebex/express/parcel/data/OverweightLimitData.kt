/*
 * Carries min and max weight bounds, a code, a message and three enabled fields, two typed Any.
 */
package com.velmebex.express.parcel.data

data class OverweightLimitData(
        val alone_postal_code_enabled: Any,
        val code: Int,
        val max_weight: Int,
        val message: String,
        val min_weight: Int,
        val restricted_enabled: Any,
        val skipped_enabled: Boolean
)
