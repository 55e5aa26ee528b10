/*
 * Default ParcelLimits that return the shared constants: 50000 for weight, 100 for each side and
 * 280 for the summed sides.
 */
package com.velmebex.parcel.limit

object DefaultParcelLimits:ParcelLimits {
    override fun maxWeight(): Long = ParcelLimits.WEIGHT_LIMIT

    override fun maxLength(): Long = ParcelLimits.DIMENSION_LIMIT

    override fun maxWidth(): Long = ParcelLimits.DIMENSION_LIMIT

    override fun maxHeight(): Long = ParcelLimits.DIMENSION_LIMIT

    /**
     * Since 280 is below 3 × 100, this sum limit binds before all three sides reach their own
     * maximum.
     */
    override fun maxSumOfLWH(): Long = ParcelLimits.SUM_LIMIT
}
