package com.velmebex.express.lazada

/**
 * One Shopee cancel-pickup reason as GET shopee/cancel_pickup_reason returns it; the pickup cancel
 * screen turns each into a ConfigItem(code, message).
 */
data class ShopeeReason(val code: Long, val message: String)
