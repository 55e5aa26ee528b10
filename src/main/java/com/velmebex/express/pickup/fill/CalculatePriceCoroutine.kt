/*
 * Works out a parcel's price for a fill fragment and copies the resulting amounts back into that
 * fragment. run builds a RateCalculator and passes it the fragment's rate params, both price
 * rules, the upcountry configuration and an optional discount rule. A null result shows a retry
 * alert. Otherwise run writes the fees, refreshes the freight insurance text and the price, and
 * records the over-weight status and bounds that ContinueSubmitClickListener reads later. A
 * RateCaculatorException is passed to the fragment, and the loading dialog is dismissed on every
 * exit through finally.
 */
package com.velmebex.express.pickup.fill

import android.widget.CheckBox
import android.widget.TextView
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.pack.calculator
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.pricing.RateCalculator
import com.velmebex.rate.exception.RateCaculatorException
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.alert

internal class CalculatePriceCoroutine(
    private val fragment: BaseFillFragment, private val isShowLoading: Boolean,
) {

    suspend fun run() {
        // The dialog is created even when isShowLoading is false, so the dismiss calls below and
        // in finally have a dialog to act on either way.
        val loadingDialog = LoadingDialog(fragment._mActivity)
        loadingDialog.setCancelable(false)
        if (isShowLoading) {
            loadingDialog.show()
        }
        try {
            val rateCulculator = RateCalculator()
            // Both price rules must be set before run is called, because !! throws and only
            // RateCaculatorException is caught. The discount rule is null when the host is not a
            // PickupActivity or any link in that chain is null.
            val calculatePrice = rateCulculator.calculator(
                fragment.mRateParams, fragment.mPriceRule!!,
                fragment.mStoreSpeedPriceRule!!, ConfigurationReader.instance().getConfigUpcountry(),
                (fragment._mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.discount_limit_rule
            )
            // Dismissing here keeps the spinner from staying up behind the retry alert; finally
            // dismisses it again.
            loadingDialog.dismiss()
            if (calculatePrice == null) {
                fragment.requireActivity().alert {
                    message = fragment.getString(R.string.net_link_fail)
                    positiveButton(fragment.getString(R.string.try_again)) {
                        // Retry goes back through fragment.calculatePrice instead of calling this
                        // instance again.
                        fragment.calculatePrice()
                    }
                }.show()
                return
            }
            fragment.isUpCountry = calculatePrice.isUpcountry
            fragment.mDeliveryPrice = calculatePrice.parcelAmount
            fragment.mCodFee = calculatePrice.codPoundageAmount
            fragment.mInsuredPrice = calculatePrice.insureAmount
            fragment.mUpCountryAmount = calculatePrice.upcountryAmount
            fragment.freightInsureAmount = calculatePrice.freightInsureAmount
            val realHandlingFeeTV = fragment.requireView().findViewById<TextView>(ViewIds.freightInsureNumber)
            // An amount shows only when it is positive and the checkbox is ticked. For example, an
            // amount of 0 gives empty text, and an amount of 5 with the box unticked also gives
            // empty text.
            realHandlingFeeTV.text = if (fragment.freightInsureAmount > 0) {
                val freightInsureCheck = fragment.requireView()
                    .findViewById<CheckBox>(ViewIds.freightInsureCheck)
                if (freightInsureCheck.isChecked) {
                    ParcelTextFormatter.getMoneyText(fragment.freightInsureAmount)
                } else {
                    ""
                }
            } else {
                ""
            }
            val pickupActivity = fragment._mActivity as? PickupActivity
            val mPickTaskDetail = pickupActivity?.mPickTaskDetail
            // setPrice is skipped only when the host is a PickupActivity whose task detail has
            // settlement_category 2. Any other case, including a host of another type, refreshes
            // the price.
            if (pickupActivity == null || mPickTaskDetail == null || mPickTaskDetail.settlement_category != 2) {
                fragment.setPrice()
            }

            // Zero means no restriction applies. It also clears the weight bounds below, so status
            // and bounds always change together.
            if (calculatePrice.restrictedEnabled) {
                fragment.mIsOverWeightStatus = calculatePrice.code
            } else {
                fragment.mIsOverWeightStatus = 0
            }

            if (fragment.mIsOverWeightStatus != 0) {
                fragment.mMinWeight = calculatePrice.minWeight
                fragment.mMaxWeight = calculatePrice.maxWeight
            } else {
                fragment.mMinWeight = null
                fragment.mMaxWeight = null
            }
        } catch (exception: RateCaculatorException) {
            // The error code is handled by the fragment, and finally still closes the dialog.
            fragment.handleRateCaculatorException(exception.code)
        } finally {
            loadingDialog.dismiss()
        }
    }

}
