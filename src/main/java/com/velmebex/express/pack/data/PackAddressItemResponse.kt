/*
 * Serializable record with the same seven fields as PackAddressItem, all non-null and without an
 * id.
 */
package com.velmebex.express.pack.data

import java.io.Serializable

data class PackAddressItemResponse(
    val sk: String,
    val sd: String,
    val sn: String,
    val sc: String,
    val hc: String,
    val hn: String,
    val sm: String,
):Serializable
