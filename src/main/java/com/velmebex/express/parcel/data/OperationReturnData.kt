/*
 * Pairs a required identifier with a plate number that may be null.
 */
package com.velmebex.express.parcel.data

data class OperationReturnData(
    val id: String,
    val plate_number: String?,
)
