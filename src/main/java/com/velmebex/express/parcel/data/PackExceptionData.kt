/*
 * Pairs the current pno and its weight with a numeric state and its text.
 */
package com.velmebex.express.parcel.data

data class PackExceptionData(
        val current_pno: String,
        val exhibition_weight: Int,
        val state: Int,
        val state_text: String,
)
