/*
 * Pairs a numeric position category with its display name text.
 */
package com.velmebex.express.login.data

data class PositionInfo(
    val position_category: Int,  //职位类别
    val position_category_text: String,// 职位类别名称
    )
