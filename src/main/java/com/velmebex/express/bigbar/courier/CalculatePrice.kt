/*
 * Extension on the order fragment that computes a rate behind a non-cancelable loading dialog,
 * passes any result to setCalculateResult, and then refreshes the price with setPrice. A null
 * result instead shows a retry alert and skips the refresh.
 */
package com.velmebex.express.bigbar.courier

import org.jetbrains.anko.alert
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.pack.calculator
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.rate.exception.RateCaculatorException
import com.velmebex.widget.dialog.LoadingDialog

suspend fun DeviceLabelOrderFragment.runCalculatePrice(
    parcelRateInput: ParcelRateInput,
    rule: String?
) {
    val dialog = LoadingDialog(_mActivity)
    dialog.setCancelable(false)
  dialog.show()
    try {
        val calculator = RateCalculator()
        // The store speed rule falls back to an empty string. A null rule throws here with an
        // exception that the catch below does not handle, but finally still closes the dialog.
        val calculateResult = calculator.calculator(
            parcelRateInput,
            rule!!,
            mStoreSpeedPriceRule ?: "",
            ConfigurationReader.instance().getConfigUpcountry(),
            customerInfo?.discount_limit_rule
        )
        dialog.dismiss()
        // Without a result the price is left as it is
        if (calculateResult == null) {
            requireActivity().alert(RetryAlertBuilder(this@runCalculatePrice)).show()
            return
        }
        setCalculateResult(calculateResult)
    } catch (e: RateCaculatorException) {
        handleRateCaculatorException(e.code)
    } finally {
        dialog.dismiss()
    }
    setPrice()
}
