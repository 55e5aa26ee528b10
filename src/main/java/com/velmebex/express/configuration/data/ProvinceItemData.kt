/*
 * Province node with its cities, overriding code and name from AddressItemData.
 */
package com.velmebex.express.configuration.data

import java.io.Serializable

data class ProvinceItemData(
    val country_code: String,
    val cities: List<CityItemData>,
    override val code: String,
    override val name: String
) : AddressItemData(), Serializable
