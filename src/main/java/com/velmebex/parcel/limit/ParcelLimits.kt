package com.velmebex.parcel.limit

import com.velmebex.express.parcel.data.CustomerData

/**
 * A set of limitations.
 */
interface ParcelLimits {

    fun maxWeight(): Long

    fun maxLength(): Long

    fun maxWidth(): Long

    fun maxHeight(): Long

    fun maxSumOfLWH(): Long

    /**
     * Off unless an implementation overrides it.
     */
    fun isTrustedEnable(): Boolean = false

    /**
     * Three sides at 100 each sum to 300, so the 280 sum limit is reached first.
     */
    companion object {
        const val WEIGHT_LIMIT = 50000L
        const val DIMENSION_LIMIT = 100L
        const val SUM_LIMIT = 280L
    }

    /**
     * Shared answers for limits: a customer may place multi-piece (parent/child) orders only when
     * its trusted_enabled flag is set, as for UserProfile.
     */
    object TrustDefaults {
        fun isTrustedEnable(customer: CustomerData): Boolean = customer.trusted_enabled
    }
}
