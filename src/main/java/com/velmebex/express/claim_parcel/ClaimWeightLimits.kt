/*
 * Supplies fixed caps to the claim weight dialog: 50000 for weight, 280 for the
 * length-width-height sum and 180 for each side, with the trusted flag left to the interface
 * default.
 */
package com.velmebex.express.claim_parcel

import com.velmebex.parcel.limit.ParcelLimits

/**
 * 理赔称重输入时的包裹重量和尺寸限制。
 */
class ClaimWeightLimits : ParcelLimits {
    override fun maxWeight(): Long {
        return 50000
    }

    override fun maxSumOfLWH(): Long {
        return 280
    }

    override fun maxLength(): Long {
        return 180
    }

    override fun maxWidth(): Long {
        return 180
    }

    override fun maxHeight(): Long {
        return 180
    }

    override fun isTrustedEnable(): Boolean {
        return super.isTrustedEnable()
    }

}
