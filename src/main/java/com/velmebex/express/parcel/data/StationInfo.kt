/*
 * A serializable station record holding a name, an id and an optional next-store short name.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

data class StationInfo (
        val name : String,
        val id : String,
        val next_store_short_name :  String?,
): Serializable
