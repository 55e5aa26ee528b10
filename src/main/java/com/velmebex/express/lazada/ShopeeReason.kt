package com.velmebex.express.lazada

/**
 * A Shopee cancel reason; the cancel screen turns each into a LazadaReturnReason.
 */
data class ShopeeReason(val code: Int, val message: String)
