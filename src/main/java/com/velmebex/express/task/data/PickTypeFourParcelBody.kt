/*
 * Immutable parcel body for a pickup ticket, with the same fields as PickTypeFiveParcelBody.
 */
package com.velmebex.express.task.data

/**
 * Here insure_declare_value is a non-null Int, so every instance must carry a declared value, even
 * when insured is false.
 */
data class PickTypeFourParcelBody(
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
        val insure_declare_value: Int,
)
