/*
 * Serializable cancel entry for one pno, where category, reason text and initialization flag stay
 * null until they are set.
 */
package com.velmebex.express.lazada

import java.io.Serializable

data class LazadaCancelData(
        val pno: String,
        //cancel type
        var category: Int? = null,
        //cancel input text
        var reason_text: String? = null,
        var is_initialization: Boolean? = null
) : Serializable
