/*
 * Holds the price-rule description texts; only the store pickup rule may be null.
 */
package com.velmebex.express.login.data

data class PriceRuleData(
    val standard_price_rule: String, // 标准时效价格说明
    val store_price_rule: String?, // 网点收件价格规则
    val thailand_ems_price_rule: String, // Thailand-ems价格规则
    val store_speed_price_rule: String, // 网点揽件时效价格规则
)
