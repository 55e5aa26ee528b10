/*
 * Parcel record usable with Java serialization; only isFromMachine is mutable, and it defaults to
 * true.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

data class PackParcelInfo(
    val id: String,
    val batch_no: String,
    val abbreviation: String,
    val pno: String,
    var isFromMachine: Boolean = true
) : Serializable
