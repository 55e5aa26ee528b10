/*
 * One Serializable material line: category code and label, price, quantity, total amount and size
 * text.
 */
package com.velmebex.express.funds.data

import java.io.Serializable

data class MaterialInfoDetail(
    val id: String,
    val material_category: Int,
    val material_category_text: String,
    val price: Int,
    val number: Int,
    val total_amount: Int,
    val material_category_size: String
) : Serializable
