/*
 * Describes a line by id, name and mode plus the next store's identity.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

data class LineDataInfo(
    val id: String,
    val name: String,
    val next_store_id: String,
    val next_store_name: String,
    val next_store_code: String,
    val mode: Int
) : Serializable
