package com.velmebex.express.funds.data

/**
 * Plain class, not a data class: equality is by reference and copy() does not exist.
 */
class NewItemData(
    val business_date_text: String, //日期   business_date对应的天
    val receivable_amount: Int, //应收金额
    val received_amount: Int, //实收金额
    val closed: Boolean,
    val closed_text: String, //状态展示文案
    val pickup_total_amount: Int, //揽件费金额
    val delivery_total_amount: Int, //派件费金额
    val cod_total_amount: Int, //COD费金额
    val material_total_amount: Int //物料费金额
)
