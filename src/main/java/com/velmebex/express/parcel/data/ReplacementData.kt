/*
 * Holds one parcel's replacement details as an immutable value that implements
 * java.io.Serializable, so the whole object can be written out or passed as one piece.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Only printed_enabled has a default, false, so callers may omit it, yet null can still be passed
 * explicitly.
 */
data class ReplacementData(
    val pno:String,
    val pkg_code:String,
    val client_id:String?,
    val ticket_pickup_id: Int,
    val statue: Int,
    val article_category: Int,
    val material_category: Int?,
    val same_province: Boolean,
    val weight: Int,
    val length: Int?,
    val width: Int?,
    val height: Int?,
    val total_amount:Int,
    val dst_name:String?,
    val cod_amount:Int,
    val cod_poundage_amount:Int,
    val price_policy:Int,
    val displayed: Boolean,
    val printed_enabled:Boolean?=false,
):Serializable
