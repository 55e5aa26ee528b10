/*
 * City level of the address data, holding its parent province and country codes and its nested
 * districts.
 */
package com.velmebex.express.configuration.data

import java.io.Serializable

data class CityItemData(
        val province_code: String,
        val country_code: String,
        override val code: String,
        override val name: String,
        val districts: List<DistrictData>
) : AddressItemData(), Serializable
