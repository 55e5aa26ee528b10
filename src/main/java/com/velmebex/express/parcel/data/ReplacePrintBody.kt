/*
 * Holds a single parcel number string, pno, as a data class with value equality.
 */
package com.velmebex.express.parcel.data

data class ReplacePrintBody(
    val pno: String
)
