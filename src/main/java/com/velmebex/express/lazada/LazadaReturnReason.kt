/*
 * Return reason with a code and text, optionally nesting sub-reasons of the same type, plus a
 * mutable count.
 */
package com.velmebex.express.lazada

data class LazadaReturnReason(    val code: Int,
                                  val meassage: String,
                                  val sub_reason_list: List<LazadaReturnReason>? = null,
        var count:Int?=null)
