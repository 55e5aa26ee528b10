/*
 * Pairs a numeric reason code with its message text.
 */
package com.velmebex.express.lazada

data class BoxReason(    val code: Int,
                         val message: String)
