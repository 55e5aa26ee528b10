/*
 * Label, recipient phone and postal code for one parcel; display defaults to true.
 */
package com.velmebex.express.task.data

data class TypeFourParcelListData(
        val labelNumber: String,
        val dstPhone: String,
        val dstPostal: String,
        val display: Boolean = true
)
