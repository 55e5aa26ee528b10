/*
 * One province record that nests its list of city items.
 */
package com.velmebex.express.configuration.data

data class ResProvinceItemData(
    val code: String,
    val name: String,
    val country_code: String,
    val cities: List<ResCityItemData>
)
