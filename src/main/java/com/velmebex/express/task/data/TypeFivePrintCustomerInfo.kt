/*
 * Carries a merchant's code, name and settlement category as read-only values.
 */
package com.velmebex.express.task.data

data class TypeFivePrintCustomerInfo constructor(
    val id: String, // 商家编码
    val name: String, // 商家名称
    val settlement_category: Int,
    val settlement_category_text: String // 结算类型
)
