/*
 * Recalculates the freight online for a parcel, using its validation data, the courier's profile
 * and the measured weight and dimensions. If the calculation callback reports true, the pickup is
 * submitted again through the fragment.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.pack.calculateOnline
import com.velmebex.express.parcel.data.CalculateBody
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import me.yokeyword.fragmentation.SupportActivity

/**
 * The weight is required and the three dimensions are optional.
 */
class OnDismissCalculation(
        private val fragment: BigCustPickupFragment,
        private val profile: UserProfile?,
        private val validateRes: ValidateResData,
        private val pno: String,
        private val isFromScanner: Boolean,
        private val weight: Int,
        private val height: Int?,
        private val width: Int?,
        private val length: Int?) {
    suspend fun run() {
        // CalculateBody is built positionally, so these arguments must follow its constructor
        // order. A null fills each slot this flow does not supply, and the profile fields become
        // null when profile is null.
        calculateOnline(fragment.context as SupportActivity, CalculateBody(
                validateRes.order_id,
                null,
                profile?.customer_type_category,
                validateRes.freight_insure_enabled,
                profile?.client_id,
                null,
                null,
                validateRes.express_category,
                null,
                weight,
                length,
                width,
                height,
                null,
                validateRes.src_country_code,

                validateRes.src_province_code,
                validateRes.src_city_code,
                validateRes.src_district_code,
                validateRes.src_postal_code,

                validateRes.dst_country_code,
                validateRes.dst_province_code,
                validateRes.dst_city_code,
                validateRes.dst_district_code,
                validateRes.dst_postal_code,

                validateRes.cod_enabled,
                validateRes.cod_amount,
                validateRes.insured,
                validateRes.insure_declare_value,
                validateRes.article_category
        ), callback = {
            if (it) {
                // The pickup is resubmitted only when the callback receives true. False leaves the
                // parcel unsubmitted. The same scanner flag is passed back.
                fragment.pickup(pno, WeightData(weight, height, width, length), isFromScanner = isFromScanner)
            }
        })
    }
}
