/*
 * Serializable record of one scanned parcel number with an optional destination, flags for where
 * the scan came from, and manual-import details.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

data class ParcelNumberDst(
    val pno: String,
    val dst: String? = null,
    var exception: Boolean = false,
    var isFromMachine: Boolean = false,
    var isFromScanner: Boolean? = null,
    val image_keys: List<String>? = null,
    val parcel_scan_manual_import_category: Int? = null,
    var illegal_bar_code: Boolean? = false,
    var manual_import_reason: String? = null

) : Serializable
