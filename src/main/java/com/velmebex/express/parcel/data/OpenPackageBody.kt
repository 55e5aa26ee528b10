/*
 * Groups a pack number with recent pnos and scan data; both lists are held by reference, not
 * copied.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.pack.data.PackScanData

data class OpenPackageBody(
    val pack_no: String,
    val recent_pnos: MutableList<String>,
    val continue_flag: Boolean = false,
    val pno_scan_list: MutableList<PackScanData>
)
