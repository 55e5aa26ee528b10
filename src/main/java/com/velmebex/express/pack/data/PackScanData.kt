/*
 * Holds one scanned pno; illegal_bar_code and manual_import_reason are var, so they can change
 * after construction.
 */
package com.velmebex.express.pack.data

data class PackScanData(
    val pno: String,
    val from_scanner: Boolean?,
    val image_keys: List<String>? = null,
    val parcel_scan_manual_import_category:Int? = null,
    var illegal_bar_code:Boolean? = false,
    var manual_import_reason:String? = null,
)
