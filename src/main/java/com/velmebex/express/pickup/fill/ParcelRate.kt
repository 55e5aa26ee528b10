package com.velmebex.express.pickup.fill

import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.pack.calculator
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.data.SlaResponseData
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.rate.exception.RateCaculatorException

/**
 * parcelRate(params, priceRule, speedPriceRule), called by BaseFillFragment.calculatePrice and
 * declared nowhere in the first commit. Written from that caller: the price is computed on the
 * device with the same RateCalculator the other pickup screens use, and the result is handed back
 * in the shape the caller reads (data.error.code 0 = success; otherwise the calculator's error
 * code and message).
 */
class ParcelRateError(val code: Int, val message: String?, val max_weight: Number = 0, val min_weight: Number = 0)

class ParcelRateData(
        val error: ParcelRateError,
        val upcountry_amount: Int = 0,
        val cod_poundage_amount: Int = 0,
        val insure_amount: Int = 0,
        val material_amount: Int = 0,
        val freight_insure_amount: Int = 0,
        val speed_info: SlaResponseData? = null,
        val parcel_amount_before: Int = 0,
)

class ParcelRateResponse(val data: ParcelRateData?)

internal suspend fun BaseFillFragment.parcelRate(params: ParcelRateInput, priceRule: String, speedPriceRule: String): ParcelRateResponse {
    return try {
        val result = RateCalculator().calculator(params, priceRule, speedPriceRule,
                ConfigurationReader.instance().getConfigUpcountry(),
                (activity as? PickupActivity)?.mPickupDetail?.profile_info?.discount_limit_rule)
        // No result means the rules could not be read; reported with the catch-all code 10.
                ?: return ParcelRateResponse(ParcelRateData(ParcelRateError(10, null)))
        ParcelRateResponse(ParcelRateData(
                error = ParcelRateError(0, null),
                upcountry_amount = result.upcountryAmount,
                cod_poundage_amount = result.codPoundageAmount,
                insure_amount = result.insureAmount,
                material_amount = result.materialAmount,
                freight_insure_amount = result.freightInsureAmount,
                parcel_amount_before = result.parcelAmount))
    } catch (e: RateCaculatorException) {
        ParcelRateResponse(ParcelRateData(ParcelRateError(e.code, e.message)))
    }
}
