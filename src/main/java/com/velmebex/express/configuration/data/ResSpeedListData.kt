/*
 * Pairs a sorting number with a postal code in a speed list.
 */
package com.velmebex.express.configuration.data

data class ResSpeedListData(
    val sorting_no: String,
    val postal_code: String
)
