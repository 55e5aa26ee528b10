/*
 * Helpers for parcel rating, clock reconciliation and restriction messages. calculator fetches a
 * missing restriction rule before rating and saves it in preferences under restrict_rule, which
 * getStringReplaceWeight later parses. compareTime chooses between device and NTP time, using the
 * last server time as the reference; all times are epoch seconds.
 */
package com.velmebex.express.pack

import android.os.Bundle
import android.text.TextUtils
import com.velmebex.analytics2.Analytics
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationService
import com.velmebex.express.core.AppConfigImp
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.ParcelRateResult
import com.velmebex.pricing.RateCalculator
import com.velmebex.rate.bean.RestrictedRuleBean
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.IOException
import kotlin.math.abs

/**
 * Loads the restriction rule if it is missing, then calculates the parcel rate.
 * Returns null when no restriction rule is available.
 */
internal suspend fun  <T: RateCalculator> T.calculator(params: ParcelRateInput,
                                priceRuleJson: String,
                                speedPriceRuleJson: String,
                                upcountryPostalCodesJson: String?,
                                discountLimitJson: String?): ParcelRateResult?{
    if (TextUtils.isEmpty(params.restrictedRuleString)) {
        // The fetch runs on Dispatchers.Default. Only IOException is caught, so any other failure
        // reaches the caller.
        withContext(Dispatchers.Default) {
            try {
                val restrictRule = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ConfigurationService::class.java)
                    .getRestrictRule()
                val restrictResult = restrictRule.awaitFlashResponse(false, false, true)
                // Only code 1 counts as success. The rule is persisted for getStringReplaceWeight
                // and also set on params, so later calls with the same params skip the fetch.
                if (restrictResult != null && restrictResult.code == 1) {
                    PrefsUtils.addCustomAppProfile("restrict_rule", restrictResult.data)
                    params.restrictedRuleString = restrictResult.data
                }
            } catch (ie: IOException) {
            }
        }
    }
    // Still empty after a failed or unsuccessful fetch means no rate can be calculated.
    if (TextUtils.isEmpty(params.restrictedRuleString)) {
        return null
    }
    return withContext(Dispatchers.Default) {
        this@calculator.calcParcelRate(params, priceRuleJson, speedPriceRuleJson, upcountryPostalCodesJson, discountLimitJson)
    }
}


fun compareTime(): Long {
    val ntpTime = currentNtpTime()
    val serviceTime = (ExpressApplication.instance().mConfig as? AppConfigImp)?.lastServiceTime?.toLong()
    val currentDeviceTime = currentDeviceTime()
    // All values are seconds, so 7200 is two hours. Example: server 10000, device 20000, NTP
    // 10100. The device is off by 10000, which is more than 7200, and 10000 is not below 100, so
    // NTP 10100 is returned. Without NTP or server time, device time is used.
    return if (ntpTime != null && serviceTime != null && abs(currentDeviceTime - serviceTime) > 7200) {
        if (abs(currentDeviceTime - serviceTime) < abs(ntpTime - serviceTime)) {
            currentDeviceTime
        } else {
            ntpTime
        }
    } else {
        currentDeviceTime
    }
}

fun currentDeviceTime(): Long {
    return System.currentTimeMillis() / 1000
}

fun currentNtpTime(): Long? {
    // Null comes from any missing link in the chain, including a config that is not AppConfigImp.
    // Every null is reported to analytics before milliseconds are cut to seconds.
    return (ExpressApplication.instance().mConfig as? AppConfigImp)?.kronosClock?.getCurrentNtpTimeMs().also {
        if (it == null) {
            val bundle = Bundle()
            bundle.putBoolean("synchronize_is_null", true)
            Analytics.report("synchronize_time", bundle)
            Timber.i("get ntp time null")
        }
    }?.let { it / 1000 }
}

fun getStringReplaceWeight(code: Int, min_weight: Int?, max_weight: Int?): String {
    val difMessage = Gson().fromJson(PrefsUtils.getCustomAppProfile("restrict_rule"), RestrictedRuleBean::class.java)
    // If several messages share the code, the last one wins. No rules stored yet (the start's
    // rate/restricted_rule fetch not answered) gives no message.
    val message = difMessage?.restrictedMessage?.findLast {
        it.code == code
    }?.message
    // Weights are divided by 1000 with integer division: min 500 and max 30000 give {0}=0 and
    // {1}=30. Code 2 fills both placeholders only when both weights are non-null. Code 3 fills {0}
    // from max. Other codes return the message unchanged.
    return if (null != message) {
        var msg = message
        if (code == 2) {
            if (max_weight != null && min_weight != null) {
                msg = message.replace("{0}", "${min_weight / 1000}").replace("{1}", "${max_weight / 1000}")
            }
        } else if (code == 3 && max_weight != null) {
            msg = message.replace("{0}", "${max_weight / 1000}")
        }
        msg
    } else {
        ""
    }
}
