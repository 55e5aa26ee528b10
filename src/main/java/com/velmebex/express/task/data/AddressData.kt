/*
 * A Serializable address with snake_case fields. phone defaults to an empty string, from_channel
 * to 4, and request_id and addr_core_id to null.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class AddressData(
    val name: String,
    var phone: String = "",
    var phone2: String?,
    val country_code: String,
    var province_code: String,
    var province_name: String,
    var city_code: String,
    var city_name: String,
    var district_code: String?,
    var district_name: String?,
    var detail_address: String,
    var postal_code: String,
    val from_channel: Int? = 4,
    var request_id: String? = null,
    var addr_core_id:String? = null
) : Serializable
