/*
 * Bundles an AddressData list, an untyped input_unique, a use_tag flag and request_id.
 */
package com.velmebex.express.task.data

data class RecommendAddressData(
        val address_simple_info_list: MutableList<AddressData>,
        val input_unique: Any,
        val use_tag: Boolean,
        val request_id: String
)
