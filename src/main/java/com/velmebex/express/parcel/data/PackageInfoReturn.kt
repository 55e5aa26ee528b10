/*
 * Holds one package record with its sealing and unsealing store details, its parcel list and its
 * route history, all Serializable together.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Serialization reaches both lists, so ParcelDisplayInfo and PackRouteInfo must stay Serializable.
 */
data class PackageInfoReturn(
    val pack_no: String,
    val seal_store_id: String,
    val seal_store_name: String,
    val unseal_store_id: String,
    val unseal_store_name: String,
    val seal_count: Int,
    val pack_seal_details: ArrayList<ParcelDisplayInfo>,
    val pack_routes: ArrayList<PackRouteInfo>,
    val es_unseal_storeId: String,
    val es_unseal_store_name: String,
    val direction_store_code: String,
    val pack_category: Int,
    val invalid_pack_no_flag: Boolean
) : Serializable
