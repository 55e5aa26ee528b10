/*
 * Request body that groups cancel entries under an id, with optional image keys.
 */
package com.velmebex.express.lazada

data class LazadaCancelReasonBody(
        val id: Int,
        val list: List<LazadaCancelData>,
        val image_keys: List<String>?
)
