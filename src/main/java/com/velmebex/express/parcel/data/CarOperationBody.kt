/*
 * Request body whose sole payload is a single id string.
 */
package com.velmebex.express.parcel.data

data class CarOperationBody (
    val id: String
)
