/*
 * Gson-mapped category entry pairing a handler number with its title.
 */
package com.velmebex.express.reportissue

data class ReportOrderType(val handler: Int,//工单分类
                           val title: String)//子单分类名称
