package com.velmebex.express.weight

/**
 * Top-level constant, so it is referenced without any instance.
 */
val REFRESH_PICKUP_LIST: Int = 10001
