/*
 * Country entry carrying its phone code and nested list of provinces.
 */
package com.velmebex.express.configuration.data

data class ResCountryListConfigData(
    val code: String,
    val name: String,
    val phone_code: String,
    val provinces: List<ResProvinceItemData>
)
