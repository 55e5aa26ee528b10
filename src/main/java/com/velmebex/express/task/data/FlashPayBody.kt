/*
 * Pairs a pno with a bar_code string; both are required and non-null.
 */
package com.velmebex.express.task.data

data class FlashPayBody(
    val pno: String,
    val bar_code:String,
)
