/*
 * Pairs a material category with an integer price and count.
 */
package com.velmebex.express.parcel.data

data class MaterialBody(
    val material_category: Int,
    val price: Int,
    val number: Int,
)
