/*
 * Computes the parcel price for the label order fragment and writes the results back into the
 * fragment's fields. run shows a loading dialog and flags the input when the destination postal
 * code is in DST_THREE_SOUTH_PROV. It then passes the input and the fragment's price rules to
 * RateCalculator. A null result offers a retry through calculatePrice and stops there. Otherwise
 * fees, insurance and weight limits are copied over, and setPrice runs last, also after a caught
 * rate exception.
 */
package com.velmebex.express.bigbar.courier

import android.widget.CheckBox
import android.widget.TextView
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.pack.calculator
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ViewIds
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.rate.exception.RateCaculatorException
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.alert

class CalculatePriceTask(private val fragment: LabelOrderFragment, private val params: ParcelRateInput) {

    companion object {
        private val DST_THREE_SOUTH_PROV = listOf("94000", "94110", "94120", "94130", "94140", "94150",
            "94160", "94170", "94180", "94190", "94220", "94230",
            "95000", "95110", "95120", "95130", "95140", "95150",
            "95160", "95170",
            "96000", "96110", "96120", "96130", "96140", "96150",
            "96160", "96170", "96180", "96190", "96210", "96220"
        )
    }

    suspend fun run() {
        // Made non-cancellable so the back key cannot close it; the finally block dismisses it on
        // every exit path, including the early return.
        val loadingDialog = LoadingDialog(fragment.requireActivity()).apply {
            setCancelable(false)
            show()
        }
        try {
            // The match is exact on the string, so "94110" sets the flag but "94110 " with a
            // trailing space does not.
            params.dstThreeSouthProv = params.dstPostalCode in DST_THREE_SOUTH_PROV
            val calculator = RateCalculator()
            val rule = fragment.mPriceRule
            val storeSpeedPriceRule = fragment.mStoreSpeedPriceRule
            val upcountryCity = ConfigurationReader.instance().getConfigUpcountry()
            val discountLimitRule = fragment.customerInfo?.discount_limit_rule

            // A missing store speed rule is passed as an empty string. discountLimitRule is null
            // whenever customerInfo is null.
            val parcelRate = calculator.calculator(params, rule, storeSpeedPriceRule ?: "", upcountryCity, discountLimitRule)
            loadingDialog.dismiss()
            // A null rate counts as a failed lookup. The retry button reruns the whole calculation
            // through calculatePrice, and the return skips setPrice.
            if (parcelRate == null) {
                fragment.requireActivity().alert {
                    message = fragment.getString(R.string.net_link_fail)
                    positiveButton(fragment.getString(R.string.try_again)) {
                        fragment.calculatePrice()
                    }
                }.show()
                return
            }
            fragment.mCodFee = parcelRate.codPoundageAmount
            fragment.mParcelFee = parcelRate.parcelAmount
            fragment.isUpCountry = parcelRate.isUpcountry
            fragment.mUpCountryAmount = parcelRate.upcountryAmount

            fragment.mFreightInsureNumber = parcelRate.freightInsureAmount
            fragment.mInsurance = parcelRate.insureAmount

            // The freight insurance amount is shown only while its checkbox is ticked, but the
            // fragment field above is updated either way.
            fragment.requireView().findViewById<TextView>(ViewIds.id.freightInsureNumber).also {
                it.text = if (fragment.requireView().findViewById<CheckBox>(ViewIds.id.freightInsureCheck).isChecked) {
                    ParcelTextFormatter.getMoneyText(fragment.mFreightInsureNumber)
                } else {
                    ""
                }
            }

            // The status takes the rate's code only when restrictions are enabled. For example,
            // restrictedEnabled false with code 3 gives 0.
            fragment.mIsOverWeightStatus = if (parcelRate.restrictedEnabled) {
                parcelRate.code
            } else {
                0
            }

            // A status of 0 clears both weight limits, even when restrictions are on and the code
            // itself is 0. Any other value copies minWeight and maxWeight from the rate.
            when (fragment.mIsOverWeightStatus) {
                0 -> {
                    fragment.mMinWeight = null
                    fragment.mMaxWeight = null
                }
                else -> {
                    fragment.mMinWeight = parcelRate.minWeight
                    fragment.mMaxWeight = parcelRate.maxWeight
                }
            }
        } catch (e: RateCaculatorException) {
            // Only RateCaculatorException is caught here, and the fragment handles its code.
            // Execution then continues to setPrice with whatever fields were already assigned.
            fragment.handleRateCaculatorException(e.code)
        } finally {
            loadingDialog.dismiss()
        }
        // Reached after success or a caught rate exception, but not after the null-result return.
        // It refreshes the price from the fragment fields.
        fragment.setPrice()
    }
}
