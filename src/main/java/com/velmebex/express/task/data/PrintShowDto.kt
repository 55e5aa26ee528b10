/*
 * Holds two required booleans, freight_show and total_freight_show, without defaults.
 */
package com.velmebex.express.task.data

data class PrintShowDto(
    val freight_show: Boolean,
    val total_freight_show: Boolean,
)
