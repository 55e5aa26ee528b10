/*
 * Holds one store address, with country, province, city and district each given as a name plus a
 * code.
 */
package com.velmebex.express.task.data

/**
 * Only the district name and code may be null.
 */
data class SevenElevenStoreAddress(
    val id: String,
    val warehouse_no: String,
    val ka_id: String,
    val ka_info_id: String,
    val name: String,
    val country_name: String,
    val country_code: String,
    val province_name: String,
    val province_code: String,
    val city_name: String,
    val city_code: String,
    val district_name: String?,
    val district_code: String?,
    val postal_code: String,
    val detail_address: String,
    val phone: String,
    val src_name: String
)
