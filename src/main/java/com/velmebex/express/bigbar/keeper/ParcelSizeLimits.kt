/*
 * Supplies per-parcel size and weight ceilings through the ParcelLimits interface. Each limit is
 * read from a DetailParcelData record, and a fixed constant replaces any value that is zero or
 * negative.
 */
package com.velmebex.express.bigbar.keeper

import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.parcel.limit.ParcelLimits

class ParcelSizeLimits(private val parcelData: DetailParcelData) : ParcelLimits {
    override fun maxSumOfLWH(): Long {
        // A non-positive value counts as unset: a max_sum_of_lwh of 0 yields 280, while 300 passes
        // through.
        return if(parcelData.max_sum_of_lwh > 0) {
            parcelData.max_sum_of_lwh
        }else 280
    }

    override fun maxWeight(): Long {
        return if(parcelData.max_weight > 0) {
            parcelData.max_weight
        }else 50000
    }

    override fun maxLength(): Long {
        return if(parcelData.max_length > 0) {
            parcelData.max_length
        }else 100
    }

    override fun maxHeight(): Long {
        return if(parcelData.max_height > 0) {
            parcelData.max_height
        }else 100
    }

    override fun maxWidth(): Long {
        return if(parcelData.max_width > 0) {
            parcelData.max_width
        }else 100
    }


}
