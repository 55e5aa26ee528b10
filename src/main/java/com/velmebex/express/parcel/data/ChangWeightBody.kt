/*
 * Groups nullable weight and size values with skip, approval-record and image-key fields in one
 * data value.
 */
package com.velmebex.express.parcel.data

/**
 * The four size fields must be passed; the other fields default to false, empty lists or null.
 */
data class ChangWeightBody(
    val weight: Int?,
    val length: Int?,
    val width: Int?,
    val height: Int?,

    val skipped_enabled :Boolean = false,
    var skipping_tips: List<Int>? = listOf(),
    var pickup_approve_record_id:String? = null,
    var image_keys:List<String>?=listOf()
)
