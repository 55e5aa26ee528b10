/*
 * Request body for sealing a pack. Without annotations, the JSON converter sends the snake_case
 * property names as the field names.
 */
package com.velmebex.express.pack.data

import java.util.ArrayList

data class CompletePackageBody(
    val pack_no: String,
    val pack_category:Int,
    val direction_store_code:String?,
    val unseal_store_id: String?,
    val valid_parcel: Boolean?,
    val recent_pnos:ArrayList<String>,
    val sorting_code: String? = null,
    val sorting_pack_id: String? = null,
    val pno_scan_list: ArrayList<PackScanData>
)
