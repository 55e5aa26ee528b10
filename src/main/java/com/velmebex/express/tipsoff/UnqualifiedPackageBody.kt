/*
 * Plain request body in which only pno is required; every other field is nullable and defaults to
 * null, and images alone is a var, so it can be reassigned after construction.
 */
package com.velmebex.express.tipsoff

class UnqualifiedPackageBody(
                        val pno:String,
                        val violate_reason:List<Int>? = null,
                        val remark:String? = null,
                        var images: List<String>? = null,
                        val over_weight:Boolean? = null,
                        val weight:Int? = null,
                        val over_size:Boolean? = null,
                        val length:Int? = null,
                        val width:Int? = null,
                        val height:Int? =null,
                        val pnos:String? = null
)
