/*
 * Bundles a pack number, unseal store, recent pnos and a validity flag; sorting_pack_id defaults
 * to null.
 */
package com.velmebex.express.parcel.data

data class PackBody(
        val pack_no: String,
        val unseal_store_id: String,
        val unseal_store_name: String,
        val recent_pnos: ArrayList<String>,
        val valid_parcel: Boolean,
        val sorting_pack_id: String? = null,
)
