/*
 * Immutable parcel body tied to a pickup ticket, carrying dimensions, image keys and insurance
 * flags.
 */
package com.velmebex.express.task.data

/**
 * Unlike PickTypeFourParcelBody, insure_declare_value is nullable here, so it can be null.
 */
data class PickTypeFiveParcelBody(
    val pno:String,
    val ticket_pickup_id:String,
    val article_category:Int,
    val material_category:Int?,
    val weight:Int?,
    val length:Int?,
    val width:Int?,
    val height: Int?,
    val image_keys:ArrayList<String>,
    val freight_insure_enabled:Boolean,
    val insured:Boolean,
    val insure_declare_value: Int?,
)
