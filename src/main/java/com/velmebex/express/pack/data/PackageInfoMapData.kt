package com.velmebex.express.pack.data

import java.io.Serializable
import java.util.HashMap

/**
 * description the info of all the destination for the package
 */
data class PackageInfoMapData(
    val districtInfo:HashMap<String,PackAddressItem>,
    val cityInfo:HashMap<String,PackAddressItem>,
):Serializable
