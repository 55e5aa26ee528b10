/*
 * Describes a sorting package: its optional sorting store, its PackParcelInfo details and an
 * optional dc_child list. Being Serializable, it can travel as a serialized object.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable
import java.util.ArrayList

/**
 * sorting_number and hub_code default to empty strings when callers omit them.
 */
data class SortingPackageInfo(
        val id: String,
        val sorting_store_id :  String?,
        val sorting_store_name :  String?,
        var pack_sorting_source_detail: ArrayList<PackParcelInfo>,
        var sorting_number: String = "",
        val hub_code: String = "",
        val pack_store_category: Int,
        var dc_child: ArrayList<String>?,
) : Serializable
