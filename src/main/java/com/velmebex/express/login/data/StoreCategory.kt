package com.velmebex.express.login.data

/**
 * Codes skip 3, so from MARKET_PICKUP_STATION on the ordinal and int differ; match by int.
 */
enum class StoreCategory(val int: Int) {
    STATION(1), //station
    DISTRIBUTION_CENTER(2), //distribution center
    MARKET_PICKUP_STATION(4), //market pickup station
    STATION_SHOP(5), //station shop
    FRANCHISEE_SHOP(6), //franchisee shop
    UNIVERSITY_SHOP(7), //university shop
    HUB(8), //hub
}
