/*
 * Customer id and name plus a settlement category code and its text.
 */
package com.velmebex.express.task.data

data class CustomerInfo(
    val id: String,
    val name: String,
    val settlement_category: Int, // 结算类别
    val settlement_category_text: String,
)
