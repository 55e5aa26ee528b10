/*
 * Serializable holder for two lists of PackAddressItemResponse, keyed district_no and city_no.
 */
package com.velmebex.express.pack.data

import java.io.Serializable

data class PackageBaseData(
    val district_no: ArrayList<PackAddressItemResponse>,
    val city_no: ArrayList<PackAddressItemResponse>,
):Serializable
