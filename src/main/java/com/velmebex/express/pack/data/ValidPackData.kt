/*
 * Pairs a pack category and pack-number flag with its store details.
 */
package com.velmebex.express.pack.data

data class ValidPackData(
    val pack_category: Int,
    val pack_no_enabled: Boolean,
    val pack_store_dto: SearchStoreReturn,
)
