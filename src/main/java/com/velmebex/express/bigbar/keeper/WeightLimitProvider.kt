package com.velmebex.express.bigbar.keeper

import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.parcel.limit.ParcelLimits

/** Limits taken from the parcel, falling back to defaults where the parcel gives none. */
class WeightLimitProvider(private val data: ReceiveReturnData) : ParcelLimits {
    /**
     * A value of zero or less counts as not given, and the default applies.
     */
    override fun maxWeight(): Long = if (data.max_weight > 0) data.max_weight else 50000

    /**
     * The sum limit is checked on its own, apart from the three per-side limits.
     */
    override fun maxSumOfLWH(): Long = if (data.max_sum_of_lwh > 0) data.max_sum_of_lwh else 280

    override fun maxHeight(): Long = if (data.max_height > 0) data.max_height else 100

    override fun maxLength(): Long = if (data.max_length > 0) data.max_length else 100

    override fun maxWidth(): Long = if (data.max_width > 0) data.max_width else 100
}
