/*
 * Groups a detained-marker category with optional timing, scan, image and import fields.
 */
package com.velmebex.express.parcel.data

/**
 * Callers must pass detained_marker_category and from_scanner, even as null, since neither has a
 * default; illegal_bar_code alone can change after construction.
 */
data class DetainedBody(
    val detained_marker_category: Int,
    val desired_at: Long? = null,
    val skipped_enabled: Boolean = false,
    val from_scanner : Boolean?,
    val image_keys: List<String>? = null,
    val parcel_scan_manual_import_category: Int? = null,
    var illegal_bar_code:Boolean? = false,
    val manual_import_reason : String? = null
)
