/*
 * Holds one parcel's exception record as immutable values: its message, category codes and labels,
 * weight, amounts, optional dimensions and cash-on-delivery figures.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Implements java.io.Serializable so instances can go through Java serialization; client_id,
 * status, the material fields and the dimensions may be null.
 */
data class ExceptionInfo(
    val id: String,
    val pkg_code: String,
    val client_id: String?,
    val ticket_pickup_id: Int,
    val status: Int?,
    val exp_msg: String,
    val article_category: Int,
    val article_category_text: String,
    val material_category: Int?,
    val material_category_text: String?,
    val same_province: Boolean,
    val weight: Int,
    val parcel_amount: Int,
    val total_amount: Int,
    val dst_name: String,
    val length: Int?,
    val width: Int?,
    val height: Int?,
    val cod_enable: Boolean,
    val cod_poundage_amount: Int,
    val cod_amount: Int,
) : Serializable
